/*
 * Runs FileDownloader against the loopback server from LoopbackTestBase and checks the local
 * broadcasts it sends. The cases are a full download with progress, a folder target named after
 * the URL, resuming a partial file with a Range request, refusing a refused content type or
 * missing extras, and cancelling a transfer stalled mid-body. Each service is built and started
 * with Robolectric, and await idles the main looper until the expected broadcast has been
 * recorded.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends LoopbackTestBase {
    final File dest = new File(app.getFilesDir(), "track.mp3");

    ServiceController<FileDownloader> download(String uri) {
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(E + "FROM_URI", uri)
                .putExtra(E + "TO_PATH", dest.getPath())
                .putExtra(E + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // The controller is returned so a test can send further commands to the same running
        // service.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsWithProgress() throws Exception {
        download(url("/track.mp3"));
        await(() -> !received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals(Arrays.asList(P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.PROGRESS",
                P + "FileDownloader.broadcast.DOWNLOADED"), broadcasts.stream().map(Intent::getAction).toList());
        Intent progress = received("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(3000, progress.getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(3000, progress.getLongExtra(E + "TOTAL_BYTES", 0));
        assertEquals("audio/*", lastAccept);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterTheAddress() throws Exception {
        Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
                .putExtra(E + "FROM_URI", url("/song.mp3")).putExtra(E + "TO_PATH", app.getFilesDir().getPath()))
                .create().startCommand(0, 1);
        await(() -> !received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals(new File(app.getFilesDir(), "song.mp3").getPath(),
                received("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(E + "TO_PATH"));
    }

    @Test
    public void resumesPartialFile() throws Exception {
        try (FileOutputStream out = new FileOutputStream(dest)) {
            // With 1000 bytes already on disk, the download asks for "bytes=1000-". The server
            // answers 206 with the other 2000 bytes, and the joined file must equal the body.
            out.write(body, 0, 1000);
        }
        download(url("/track.mp3"));
        await(() -> !received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals("bytes=1000-", lastRange);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void refusesHtmlAndMissingExtras() throws Exception {
        // The charset parameter does not hide the refused text/html type, and no file is left
        // behind.
        contentType = "text/html; charset=utf-8";
        download(url("/page"));
        await(() -> received("FileDownloader.broadcast.ERROR").size() == 1);
        assertTrue(received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(dest.exists());

        // Without TO_PATH, the service reports invalid parameters instead of downloading.
        Robolectric.buildService(FileDownloader.class, new Intent().putExtra(E + "FROM_URI", url("/x")))
                .create().startCommand(0, 1);
        await(() -> received("FileDownloader.broadcast.ERROR").size() == 2);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                received("FileDownloader.broadcast.ERROR").get(1).getStringExtra(E + "ERROR_MESSAGE"));
        assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // A body of two chunks plus ten bytes makes the server pause after the first 2 MiB until
        // gate opens, so the download is still running when the cancel arrives.
        body = new byte[2 * CHUNK + 10];
        stall = true;
        ServiceController<FileDownloader> controller = download(url("/long.mp3"));
        assertTrue(stalled.await(10, TimeUnit.SECONDS));
        // The cancel names the same URI and arrives as start id 2 while the first download is
        // blocked.
        controller.get().onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(E + "FROM_URI", url("/long.mp3")), 0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Opening the gate lets the server finish writing, and the cancelled download must not use
        // the rest.
        gate.countDown();
        // queued behind the cancel request, which must not report an error of its own
        controller.get().onStartCommand(new Intent().putExtra(E + "FROM_URI", "x"), 0, 3);
        await(() -> !received("FileDownloader.broadcast.ERROR").isEmpty());
        // The first error belongs to "x", which has no TO_PATH, so the cancelled download added no
        // error of its own.
        assertEquals("x", received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(E + "FROM_URI"));
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(url("/long.mp3"), received("FileDownloader.broadcast.CANCELLED").get(0).getStringExtra(E + "FROM_URI"));
        assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertTrue(dest.length() < body.length);

        // A cancel with no extras cancels whatever runs.
        Robolectric.buildService(FileDownloader.class).create().get()
                .onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        await(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);
    }
}
