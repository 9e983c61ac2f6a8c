package com.mivorio.dev455392.app973210;

final class TrackPickListener implements ItemPicker.PickListener
{
	final Audio532272 this$0;
	final AudioItem val$item;
	
	TrackPickListener(Audio532272 audio, AudioItem audioItem)
	{
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onItemChosen(PickedItem pickedItem)
	{
		Audio532272.access$3300(this$0, val$item, pickedItem);
	}
	
	@Override
	public final void onDialogDismissed(String name, int id)
	{
		// Only ids -3 and -1 keep the entered name; -2 and any other id leave pickerText
		// unchanged.
		switch (id)
		{
		case -3:
			this$0.pickerText = name;
			break;
			
		case -1:
			this$0.pickerText = name;
			break;
			
		case -2:
		default:
			return;
		}
	}
}
