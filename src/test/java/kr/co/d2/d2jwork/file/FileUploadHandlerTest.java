/*
 * Tests FileUploadHandler against multipart/form-data bodies built in a shared StringBuilder by
 * the chained field and file helpers. request() wraps each body in a mocked servlet request whose
 * input stream reads those bytes. Each test constructs a handler over a JUnit temporary folder,
 * calls upload, and checks the stored files and the getters for parameters, names and sizes. Tests
 * that upload twice clear the builder in between, so the second request carries only the new
 * parts. They reuse the same handler and folder, so files from the first upload are still present.
 */
package kr.co.d2.d2jwork.file;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUploadHandlerTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * Parts are separated by "--" plus this value; request() appends the closing "--" + BOUNDARY +
     * "--" line and advertises the boundary in the content type.
     */
    private static final String BOUNDARY = "----d2jworkBoundary";
    
    /**
     * Accumulates parts across helper calls and is reset with setLength(0) before a new request is
     * built; JUnit creates a fresh test instance per test method, so bodies never carry over
     * between tests.
     */
    private final StringBuilder body = new StringBuilder();
    
    /**
     * Appends a plain form field part (header, blank line, value, CRLF) and returns this, so calls
     * chain.
     */
    private FileUploadHandlerTest field(String name, String value) {
        body.append("--").append(BOUNDARY).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
            .append(value).append("\r\n");
        return this;
    }
    
    /**
     * Like field, but adds a filename attribute and an octet-stream content type, which makes the
     * part a file upload; an empty fileName gives a file part with no file chosen.
     */
    private FileUploadHandlerTest file(String name, String fileName, String content) {
        body.append("--").append(BOUNDARY).append("\r\n")
            .append("Content-Disposition: form-data; name=\"").append(name)
            .append("\"; filename=\"").append(fileName).append("\"\r\n")
            .append("Content-Type: application/octet-stream\r\n\r\n")
            .append(content).append("\r\n");
        return this;
    }
    
    // the request a servlet container hands in, its input stream reading the multipart body
    private HttpServletRequest request() throws IOException {
        final ByteArrayInputStream in = new ByteArrayInputStream(
                (body + "--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContentType()).thenReturn("multipart/form-data; boundary=" + BOUNDARY);
        // The full byte count of the body, taken before anything is read; the max-post-size test
        // depends on it exceeding 10.
        when(request.getContentLength()).thenReturn(in.available());
        when(request.getInputStream()).thenReturn(new ServletInputStream() {
            public int read() { return in.read(); }
            // Reports finished once every buffered byte has been consumed.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        });
        return request;
    }
    
    private FileUploadHandler handler() {
        // A 1 MiB (1024 * 1024) limit, far above any body these tests build.
        return new FileUploadHandler(tmp.getRoot().getPath(), 1024 * 1024);
    }
    
    @Test
    public void uploadStoresFilesAndFormValues() throws Exception {
        field("count", "7").field("tag", "x").field("tag", "y")
            .file("photo", "a.jpg", "jpeg-bytes").file("doc", "b.txt", "text");
        FileUploadHandler handler = handler();
        
        assertTrue(handler.upload(request()));
        assertEquals("7", handler.getParameter("count"));
        assertEquals(7, handler.getIntParameter("count"));
        // A non-numeric value is expected to come back as 0 rather than throw: "tag" first holds
        // "x".
        assertEquals(0, handler.getIntParameter("tag"));
        assertArrayEquals(new String[] {"x", "y"}, handler.getParameterValues("tag"));
        assertEquals("a.jpg", handler.getOriginalFileName("photo"));
        // With no rename policy, the stored name equals the uploaded one.
        assertEquals("a.jpg", handler.getFilesystemName("photo"));
        // Size is the byte count of the part content: "jpeg-bytes" is 10 bytes.
        assertEquals(10, handler.getFileSize("photo"));
        assertEquals("jpeg-bytes", new String(Files.readAllBytes(new File(tmp.getRoot(), "a.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(tmp.getRoot(), "b.txt").exists());
        
        // Uploading the same name into the same folder is expected to insert a counter before the
        // extension. a.jpg exists, so a1.jpg is used, and the size now reflects "again" (5 bytes).
        body.setLength(0);
        file("photo", "a.jpg", "again");
        assertTrue(handler.upload(request()));
        assertEquals("a1.jpg", handler.getFilesystemName("photo"));
        assertEquals(5, handler.getFileSize("photo"));
    }
    
    @Test
    public void randomRenamePolicyStoresUnderTimestamp() throws Exception {
        file("photo", "a.jpg", "jpeg-bytes");
        FileUploadHandler handler = handler();
        handler.setRandomFileRenamePolicy(true);
        
        assertTrue(handler.upload(request()));
        // Expects thirteen digits followed by the original extension, while getOriginalFileName
        // still returns the uploaded name.
        assertTrue(handler.getFilesystemName("photo").matches("\\d{13}\\.jpg"));
        assertEquals("a.jpg", handler.getOriginalFileName("photo"));
        assertEquals(10, handler.getFileSize("photo"));
    }
    
    @Test
    public void permittedExtensionsRefuseTheWholeForm() throws Exception {
        file("photo", "a.png", "png-bytes").file("doc", "b.txt", "text");
        FileUploadHandler handler = handler();
        handler.setPermitExtension(true);
        // The comma is the separator used to split IMAGE_EXTENSIONS into the permitted list.
        handler.setExtensions(FileUploadHandler.IMAGE_EXTENSIONS, ",");
        
        // One disallowed file (b.txt) fails the whole request, and nothing is written, not even
        // the permitted a.png, so the folder stays empty.
        assertFalse(handler.upload(request()));
        assertEquals("NOT_VALID_EXT", handler.getErrorMessage());
        assertEquals(0, tmp.getRoot().list().length);
        
        body.setLength(0);
        // A part with an empty filename is expected to pass the extension check and report a null
        // stored name and a size of -1.
        file("photo", "a.png", "png-bytes").file("empty", "", "");
        assertTrue(handler.upload(request()));
        assertNull(handler.getFilesystemName("empty"));
        assertEquals(-1, handler.getFileSize("empty"));
        assertTrue(new File(tmp.getRoot(), "a.png").exists());
        
        // an extension that is only a part of a permitted one, or none at all
        for(String name : new String[] {"c.pn", "readme"}) {
            body.setLength(0);
            file("photo", name, "bytes");
            // The name is the assertion message, so a failure shows which case broke.
            assertFalse(name, handler.upload(request()));
            assertFalse(new File(tmp.getRoot(), name).exists());
        }
    }
    
    @Test
    public void bodyOverMaxPostSizeIsRefused() throws Exception {
        file("photo", "a.jpg", "jpeg-bytes");
        // A 10-byte limit is below this body's size, so upload is expected to return false with
        // MAX_SIZE_EXCEED.
        FileUploadHandler handler = new FileUploadHandler(tmp.getRoot().getPath(), 10);
        
        assertFalse(handler.upload(request()));
        assertEquals("MAX_SIZE_EXCEED", handler.getErrorMessage());
    }
    
}
