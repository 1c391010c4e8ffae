/*
 * Checks the .gys library calls that MainActivity answers over the native port. These cover
 * finding the library root, reading by path, file URI, content URI, bare name or http URL,
 * writing, listing, making folders, moving, renaming, exporting, and caching word audio per
 * accent. Before each test, start() builds a fresh activity and Page and asks goodyessRoot for the
 * root directory, under which the helpers lay out real files. read() and error() wrap Page calls
 * so a test can compare base64 data or an error string directly. The download test runs a local
 * HttpServer whose handler breaks off its first answer, which forces a resumed request.
 */
package com.obrarex.goodyess;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 to 11: the .gys library, called from the page over the port. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Page over a fresh activity, rebuilt before each test.
     */
    private Page page;
    /**
     * Library root as reported by goodyessRoot, under which gys() writes its files.
     */
    private File root;

    @Before
    public void start() throws Exception {
        page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        root = new File(page.value("goodyessRoot").getString("root"));
    }

    /**
     * Encodes text as UTF-8 and then base64, the form readGys and writeGys use for file data.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    /**
     * Creates parent folders first, so nested paths such as Unit 1/lesson.gys can be written under
     * the root.
     */
    private File gys(String relative, String text) throws Exception {
        File f = new File(root, relative);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    /**
     * Returns the base64 data of a readGys call that must succeed.
     */
    private String read(Object... args) throws Exception {
        return page.value("readGys", args).getString("data");
    }

    /**
     * Asserts that the call fails and returns its error text, so tests can compare the message
     * exactly.
     */
    private String error(String method, Object... args) throws Exception {
        JSONObject reply = page.call(method, args);
        assertFalse(reply.getBoolean("ok"));
        return reply.getString("error");
    }

    /**
     * Entries may be objects carrying a name or plain strings, and both become names in array
     * order, so folder and file lists compare alike.
     */
    private static List<String> names(JSONArray entries) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            Object e = entries.get(i);
            out.add(e instanceof JSONObject ? ((JSONObject) e).getString("name") : (String) e);
        }
        return out;
    }

    @Test
    public void libraryLocation() throws Exception {
        assertEquals(root.getPath(), page.value("inboxPath").getString("path"));
        // A path under the root and the root itself both count as inside.
        assertTrue(page.value("isUnderGoodyess", "path", root + "/Unit/a.gys").getBoolean("result"));
        assertTrue(page.value("isUnderGoodyess", "path", root.getPath()).getBoolean("result"));
        // A sibling whose name merely starts with the root's name is outside, so the check cannot
        // be a plain string prefix.
        assertFalse(page.value("isUnderGoodyess", "path", root + "Old/a.gys").getBoolean("result"));
        // A .. segment that climbs out of the root must be rejected.
        assertFalse(page.value("isUnderGoodyess", "path", root + "/../x.gys").getBoolean("result"));
        assertFalse(page.value("isUnderGoodyess", "path", "").getBoolean("result"));
    }

    @Test
    public void readGysFromPathFileUriContentUriAndName() throws Exception {
        File lesson = gys("Unit 1/lesson.gys", "lesson");
        assertEquals(b64("lesson"), read("path", lesson.getPath()));
        assertEquals(b64("lesson"), read("path", Uri.fromFile(lesson).toString()));
        // With kind name the lookup goes by file name, and LESSON.gys still finds lesson.gys
        // inside the Unit 1 subfolder despite the different case.
        assertEquals(b64("lesson"), read("path", "LESSON.gys", "kind", "name"));

        Uri shared = Uri.parse("content://docs/document/7?title=shared.gys");
        // Robolectric's content resolver serves this stream for the URI, so the read goes through
        // the resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(shared, new ByteArrayInputStream("from elsewhere".getBytes(UTF_8)));
        assertEquals(b64("from elsewhere"), read("path", shared.toString()));
        // Reading a content URI also leaves a copy in the root, named as in its title parameter.
        assertTrue(new File(root, "shared.gys").isFile());
    }

    @Test
    public void readGysRefusesWhatItCannotFindAndFallsBack() throws Exception {
        // With no path at all, the error is the fixed missing-path message.
        assertEquals("缺少 path", error("readGys"));
        assertTrue(error("readGys", "path", root + "/none.gys").contains("none.gys"));
        assertTrue(error("readGys", "path", "nothing.gys", "kind", "name").startsWith("找不到文件"));

        gys("Unit 1/lesson.gys", "lesson");
        // A stale absolute path outside the root falls back to the library file with the same
        // name.
        assertEquals(b64("lesson"), read("path", "/storage/moved/lesson.gys"));
        gys("it's.gys", "quoted");
        // The path asks for a typographic right quote while the file uses an ASCII apostrophe, and
        // the read must still find it.
        assertEquals(b64("quoted"), read("path", root + "/it\u2019s.gys"));
    }

    @Test
    public void downloadLandsInTheLibraryResumingABrokenStream() throws Exception {
        // A seeded generator makes the 200,000-byte body the same on every run and large enough to
        // break off partway.
        byte[] body = new byte[200_000];
        new Random(7).nextBytes(body);
        // Synchronized because the server's handler runs on its own threads while the test reads
        // the list.
        List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in gone.gys get 404, kept.gys always breaks off, and any other path serves
        // the body, honouring a Range header on GET.
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("gone.gys")) {
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestURI().getPath().endsWith("kept.gys")) {
                // No length given; the body breaks off, so the connection drops mid-stream.
                ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : 0);
                ex.getResponseBody().write(body, 0, 50_000);
                ex.getResponseBody().flush();
                throw new IllegalStateException("dropped");
            } else if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // Keeps only the digits of a header such as bytes=50000-, so from becomes the
                // resume offset 50000.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // The status and declared length promise the rest of the body from the offset, the
                // full 200,000 bytes on a first request, so sending fewer cuts the stream short.
                ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                OutputStream out = ex.getResponseBody();
                // The first answer breaks off early; closing it short drops the connection.
                out.write(body, from, range == null ? 50_000 : body.length - from);
                out.flush();
            }
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lessons/";
            // The name in the URL is percent-encoded, and the saved file and the reply's name are
            // expected decoded to Unit 1.gys.
            JSONObject got = page.value("readGys", "path", base + "Unit%201.gys");
            assertArrayEquals(body, Base64.getDecoder().decode(got.getString("data")));
            assertEquals("Unit 1.gys", got.getString("name"));
            assertEquals(new File(root, "Unit 1.gys").getPath(), got.getString("path"));
            // Exactly two GETs: the first without a Range, which String.valueOf records as the
            // text null, then one resuming from an offset.
            assertEquals(2, ranges.size());
            assertEquals("null", ranges.get(0));
            assertTrue(ranges.get(1).matches("bytes=\\d+-"));
            // The .part file that held the partial download must be gone once the download is
            // complete.
            assertFalse(new File(root, "Unit 1.gys.part").exists());

            assertTrue(error("readGys", "path", base + "gone.gys").contains("HTTP 404"));
            // kept.gys already exists locally and its download always breaks off, so the read must
            // return the local content and leave no .part file.
            gys("kept.gys", "kept");
            assertEquals(b64("kept"), read("path", base + "kept.gys"));
            assertFalse(new File(root, "kept.gys.part").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void writeGysThenReadItBack() throws Exception {
        String path = root + "/Unit 2/new.gys";
        // The Unit 2 folder does not exist beforehand, yet the read back succeeds.
        page.value("writeGys", "path", path, "data", b64("written"));
        assertEquals(b64("written"), read("path", path));
        // Leaving out data gives the combined missing path-or-data message.
        assertEquals("缺少 path 或 data", error("writeGys", "path", path));
    }

    @Test
    public void browseListsFoldersFirstAndStaysInsideTheRoot() throws Exception {
        gys("b.gys", "bb");
        gys("A.gys", "a");
        gys("notes.txt", "not a lesson");
        gys("Unit/c.gys", "c");
        // An empty folder named shared is made, yet only Unit is expected in either folder list.
        new File(root, "shared").mkdirs();
        String canonicalRoot = root.getCanonicalPath();

        assertEquals(List.of("Unit"), names(page.value("listFolders").getJSONArray("folders")));
        JSONObject top = page.value("listDir");
        assertEquals(List.of("Unit"), names(top.getJSONArray("folders")));
        // Only .gys files are listed, so notes.txt is absent.
        assertEquals(List.of("A.gys", "b.gys"), names(top.getJSONArray("files")));
        // b.gys holds the two bytes bb, so its size is 2.
        assertEquals(2, top.getJSONArray("files").getJSONObject(1).getLong("size"));
        assertTrue(top.getJSONArray("files").getJSONObject(1).getLong("mtime") > 0);
        // The root's listing has no parent key, so browsing cannot go above it.
        assertFalse(top.has("parent"));

        JSONObject unit = page.value("listDir", "path", root + "/Unit");
        assertEquals(List.of("c.gys"), names(unit.getJSONArray("files")));
        // The parent is reported as the canonical root path.
        assertEquals(canonicalRoot, unit.getString("parent"));

        // A folder above the root, asked for directly or through .. segments, is clamped to the
        // canonical root.
        JSONObject outside = page.value("listDir", "path", root.getParent());
        assertEquals(canonicalRoot, outside.getString("path"));
        assertEquals(canonicalRoot, page.value("listDir", "path", root + "/Unit/../..").getString("path"));
    }

    @Test
    public void organiseMakesFoldersMovesAndRenames() throws Exception {
        // Leading and trailing spaces in the name do not stop the folder being made.
        File made = new File(page.value("makeFolder", "name", " Unit 3 ").getString("path"));
        assertTrue(made.isDirectory());
        // Empty names, .. and names containing a slash all get the same invalid-name message.
        for (String bad : new String[] {"", "..", "a/b"}) {
            assertEquals("文件夹名无效", error("makeFolder", "name", bad));
        }
        // Given a parent path, the new folder is made inside it rather than in the root.
        assertTrue(new File(page.value("makeFolder", "name", "Part A", "parent", made.getPath())
                .getString("path")).getParentFile().equals(made));

        gys("Unit 3/a.gys", "first");
        File a = gys("a.gys", "second");
        // Unit 3 already holds a.gys, so the moved file takes the next free name, a (2).gys, and
        // the source is removed.
        String moved = page.value("moveGys", "from", a.getPath(), "folder", "Unit 3").getString("path");
        assertEquals(new File(made, "a (2).gys").getPath(), moved);
        assertFalse(a.exists());

        // Renaming to a adds the .gys extension; a.gys is taken and so is a (2).gys, the file's
        // own current name, so the result is a (3).gys.
        String renamed = page.value("renameGys", "path", moved, "newName", "a").getString("path");
        assertEquals(new File(made, "a (3).gys").getPath(), renamed);
        assertEquals(new File(made, "b.gys").getPath(),
                page.value("renameGys", "path", renamed, "newName", "b.gys").getString("path"));
    }

    @Test
    public void exportCopiesIntoTheSharedCache() throws Exception {
        File lesson = gys("lesson.gys", "lesson");
        File copy = new File(page.value("exportGys", "path", lesson.getPath()).getString("path"));
        // The export copy goes into a shared folder under the app's cache directory, keeping its
        // file name.
        assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/lesson.gys"), copy);
        assertEquals("lesson", new String(Files.readAllBytes(copy.toPath()), UTF_8));
        // A second export of the same file takes the next free name instead of overwriting the
        // first.
        assertEquals("lesson (2).gys",
                new File(page.value("exportGys", "path", lesson.getPath()).getString("path")).getName());
        assertEquals("文件不存在", error("exportGys", "path", root + "/none.gys"));
    }

    @Test
    public void wordAudioIsCachedPerAccent() throws Exception {
        // Hello! with accent uk is expected at wav/uk/hello.mp3, lowercased and without the
        // punctuation.
        page.value("writeWordAudio", "word", "Hello!", "accent", "uk", "data", b64("uk-audio"));
        // With no accent the audio is kept apart from the uk copy, and a read with no accent finds
        // it.
        page.value("writeWordAudio", "word", "hello", "data", b64("us-audio"));
        assertTrue(new File(root, "wav/uk/hello.mp3").isFile());
        assertEquals(b64("uk-audio"), page.value("readWordAudio", "word", "HELLO", "accent", "uk").getString("data"));
        assertEquals(b64("us-audio"), page.value("readWordAudio", "word", "hello").getString("data"));
        // A word with no cached audio gives empty data rather than an error.
        assertEquals("", page.value("readWordAudio", "word", "absent").getString("data"));
        JSONObject info = page.value("wordAudioCacheInfo");
        assertEquals(2, info.getInt("count"));
        // The two entries total 16 bytes, since uk-audio and us-audio are eight bytes each.
        assertEquals(16, info.getInt("bytes"));
        // A word with nothing usable left is refused with the invalid-word message.
        assertEquals("无效单词", error("writeWordAudio", "word", "!!", "data", b64("x")));
    }
}
