/*
 * Writes a single file or a whole directory tree into a zip archive on a given stream. compress
 * walks the tree depth first, adding one entry per file or directory, with paths that start at the
 * source's own name. It can also print each path as it is added, to a stream the caller supplies.
 * The public compress closes the archive, so one instance serves one run.
 */
package kr.co.d2.d2jwork.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileCreator {
    
    /**
     * Used both as the buffer size and as the read length for every file copied.
     */
    public static int SIZE_BUFFER = 2048;
    
    private File srcFile;
    private ZipOutputStream zipOut;
    private PrintStream progressOut;
    private String lineTerminator;
    public boolean progressOn;
    
    public ZipFileCreator(String zipFilePath, String srcFilePath) throws FileNotFoundException {
        this( new FileOutputStream(zipFilePath), new File(srcFilePath) );
    }
    
    public ZipFileCreator(String zipFilePath, File srcFile) throws FileNotFoundException {
        this(new FileOutputStream(zipFilePath), srcFile);
        
    }
    
    public ZipFileCreator(OutputStream zipFileStrm, String srcFilePath) throws FileNotFoundException {
        
         this(zipFileStrm, new File(srcFilePath));
         
    }
    
    public ZipFileCreator(OutputStream zipFileStrm, File srcFile) throws FileNotFoundException {
        this.srcFile =  srcFile;
        zipOut = new ZipOutputStream(zipFileStrm);
    }
    
    /**
     * Entry paths begin with the source's own name, e.g. a directory "data" holding "a.txt" yields
     * "data/" and then "data/a.txt".
     */
    protected void compress(File file, String zipEntryParentPath) throws Exception {
        
        // progressOut and lineTerminator must be set through setProgressOutStream before progress
        // is turned on.
        if (progressOn) progressOut.print("Adding : " + file.getPath()+lineTerminator);
        
        String zipEntryPath = zipEntryParentPath + file.getName();
        
        if (file.isDirectory()) {
            // If the argument is a directory
                zipEntryPath = zipEntryPath + "/";
                ZipEntry entry = new ZipEntry( zipEntryPath );
                zipOut.putNextEntry(entry);
            // Recursively call itself for all child files
            File[] fs = file.listFiles();
            for (int i=0; i < fs.length; i++) {
                compress( fs[i], zipEntryPath );
            }
        } else {
            // Data is copied in SIZE_BUFFER chunks until read returns -1, so an empty file
            // produces an entry with no data.
            byte[] data = new byte[SIZE_BUFFER];
            FileInputStream  fi = new FileInputStream(file); 
            BufferedInputStream bfi = new BufferedInputStream(fi, SIZE_BUFFER); 

            ZipEntry entry = new ZipEntry( zipEntryPath );
            zipOut.putNextEntry(entry);

            int count = 0;
            while ((count = bfi.read(data,0,SIZE_BUFFER)) != -1) {
                zipOut.write(data, 0, count);
            }

            bfi.close();
        }
        zipOut.closeEntry();
    }
    
    public void compress() throws Exception {
        compress(srcFile, "");
        // Closing the ZipOutputStream finishes the archive and also closes the stream given to the
        // constructor.
        zipOut.close();
    }
    
    public void progressToggle(boolean onoff) {
        progressOn = onoff;
    }
    
    public void setProgressOutStream(PrintStream out, String lineTerm) {
        progressOut = out;
        lineTerminator = lineTerm;
    }
    
}
