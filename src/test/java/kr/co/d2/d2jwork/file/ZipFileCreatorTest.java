/*
 * Tests ZipFileCreator by zipping files from a temporary folder and reading the archive back
 * through entries(), which maps each entry name to its UTF-8 content. The folder case also
 * captures the progress output in a byte stream and counts its lines.
 */
package kr.co.d2.d2jwork.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipFileCreatorTest {
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    /**
     * Writes the content as UTF-8 and returns the same file, so file creation can be nested in
     * another call.
     */
    private File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
    
    // entry name -> content ("" for a folder)
    private Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipFile zipFile = new ZipFile(zip);
        for(ZipEntry entry : Collections.list(zipFile.entries())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            InputStream in = zipFile.getInputStream(entry);
            // Copies the entry in 256-byte chunks until read returns -1; folder entries yield no
            // bytes, hence their "" content.
            for(int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            entries.put(entry.getName(), out.toString("UTF-8"));
        }
        zipFile.close();
        return entries;
    }
    
    @Test
    public void compressFolderWithSubfolder() throws Exception {
        File dir = tmp.newFolder("dir");
        write(new File(dir, "a.txt"), "alpha");
        File sub = new File(dir, "sub");
        sub.mkdir();
        write(new File(sub, "b.txt"), "beta");
        File zip = new File(tmp.getRoot(), "out.zip");
        ByteArrayOutputStream progress = new ByteArrayOutputStream();
        
        // Given the folder as a File, entries are expected to be prefixed with the folder's own
        // name "dir/", with a trailing-slash entry for each folder.
        ZipFileCreator creator = new ZipFileCreator(zip.getPath(), dir);
        creator.setProgressOutStream(new PrintStream(progress, true), "\n");
        creator.progressToggle(true);
        creator.compress();
        
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("dir/", "");
        expected.put("dir/a.txt", "alpha");
        expected.put("dir/sub/", "");
        expected.put("dir/sub/b.txt", "beta");
        assertEquals(expected, entries(zip));
        // Splitting with limit -1 gives one more piece than there are markers, so subtracting 1
        // counts them: four, one per entry, both folders included.
        assertEquals(4, progress.toString().split("Adding : ", -1).length - 1);
        assertTrue(progress.toString().contains("Adding : " + new File(sub, "b.txt").getPath() + "\n"));
    }
    
    @Test
    public void compressSingleFile() throws Exception {
        File src = write(tmp.newFile("one.txt"), "only");
        File zip = new File(tmp.getRoot(), "one.zip");
        
        // Given a single file path as a String, the archive holds one entry named by the file name
        // alone, without parent folders.
        new ZipFileCreator(zip.getPath(), src.getPath()).compress();
        
        assertEquals(Collections.singletonMap("one.txt", "only"), entries(zip));
    }
    
}
