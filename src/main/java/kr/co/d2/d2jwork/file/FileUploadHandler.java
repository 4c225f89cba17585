/*
 * Receives a multipart form upload into a directory and then exposes its fields and stored files.
 * upload builds the underlying MultipartRequest, which writes every file to saveDir under either
 * the default or a timestamp rename policy. If extension checking is on, upload then deletes all
 * stored files when any one of them fails the permitted list. The outcome comes back as a boolean,
 * with an error code left in errorMessage. Extension settings, the rename flag and permitExtension
 * must be set before upload, and the field and file getters read the request that upload stored.
 */
package kr.co.d2.d2jwork.file;

import com.oreilly.servlet.MultipartRequest;
import com.oreilly.servlet.multipart.DefaultFileRenamePolicy;
import com.oreilly.servlet.multipart.FileRenamePolicy;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import kr.co.d2.d2jwork.util.FileUtil;
import kr.co.d2.d2jwork.util.StringUtil;

public class FileUploadHandler {
    
    /**
     * Set by upload and null until the first upload call, so every getter that delegates to it
     * needs upload first.
     */
    private MultipartRequest multipartRequest;
    /**
     * Holds "NOT_VALID_EXT", "MAX_SIZE_EXCEED" or another exception's message; it is only ever
     * assigned on failure, so it keeps a code from an earlier failed call.
     */
    private String errorMessage;
    
    private int maxPostSize; 
    private String saveDir;
    private boolean isRandom;
    /**
     * Permitted extensions packed as ".ext:" tokens, e.g. ".jpg:.gif:", and searched by substring
     * in permitValidate.
     */
    private String extensions;
    private boolean permitExtension;
    
    private FileRenamePolicy fileRenamePolicy;
    
    /**
     * Comma-separated, so they fit setExtensions(DOC_EXTENSIONS, ",").
     */
    public static final String DOC_EXTENSIONS   =   "xls,ppt,doc,hwp,txt";
    public static final String IMAGE_EXTENSIONS =   "jpg,gif,png";
    

    public FileUploadHandler(String saveDir, int maxPostSize){
        
        this.saveDir = saveDir;
        this.maxPostSize = maxPostSize;
        
    }
    
    public boolean upload(HttpServletRequest request){
        
        return upload(request , "UTF-8");
        
    }
    
    /**
     * Returns true only when the request was parsed and the extension check passed; every
     * exception is caught here and becomes false, with errorMessage set.
     */
    public boolean upload(HttpServletRequest request, String encoding) {
        
        boolean doUpload     =   true;
        FileRenamePolicy policy = null;
        
        // The random policy is the lazily built timestamp one from getFileRenamePolicy, or
        // whatever setFileRenamePolicy supplied.
        if(isRandom) {
            policy = getFileRenamePolicy();
        } else {
            policy =  new DefaultFileRenamePolicy();
        }
        
        try{
            
            // Building the request reads the whole body and saves its files at once, so a later
            // rejection has to delete them from disk.
            multipartRequest = new MultipartRequest(request, 
                    saveDir, 
                    maxPostSize, 
                    encoding,
                    policy );
            
            // A rejection removes every stored file of the request, not only the one with the bad
            // extension.
            if(!permitValidate()) {
                deleteUploadFile();
                errorMessage =  "NOT_VALID_EXT";
                doUpload     =   false;
            }
            
        } catch (IOException ex){
            
            // Only a message containing "exceeds limit of" past its first character counts as the
            // size limit; other IOExceptions leave errorMessage as it was.
            if(ex.getMessage().indexOf("exceeds limit of") > 0) {
                errorMessage = "MAX_SIZE_EXCEED";
            }
            
            doUpload =  false;
            ex.printStackTrace();
            
        } catch (Exception ex){
            
            errorMessage = ex.getMessage();
            doUpload     =  false;
            
            ex.printStackTrace();
            
        }
        
        return doUpload;
        
    }
    
    public String getFilesystemName(String parameterName) {
        return multipartRequest.getFilesystemName(parameterName);
    }
    
    /**
     * Gives -1 when the field carried no file or the stored file no longer exists; otherwise it is
     * the on-disk length of the saved, possibly renamed, file.
     */
    public long getFileSize(String parameterName) {
        if(getFilesystemName(parameterName) == null)
            return -1;
        File file = new File(saveDir, getFilesystemName(parameterName));
        return file.exists()?file.length():-1;
    }
    
    public String getOriginalFileName(String parameterName) {
        return multipartRequest.getOriginalFileName(parameterName);
    }
    
    public String getParameter(String parameterName){
        return multipartRequest.getParameter(parameterName);
    }
    
    public String[]  getParameterValues(String parameterName) {
        return multipartRequest.getParameterValues(parameterName);
    }
    
    /**
     * Any failure, including a missing field (parseInt of null throws), yields 0, e.g. "12a" gives
     * 0 and "42" gives 42.
     */
    public int  getIntParameter(String parameterName) {
        int intValue;
        
        try {
            intValue = Integer.parseInt(getParameter(parameterName));
        } catch (Exception ex) {
            intValue = 0;
        }
        
        return intValue;
    }
    
    public Enumeration<String> getFileNames(){
        return multipartRequest.getFileNames();
    }
    
    public Enumeration<String> getParameterNames(){
        return multipartRequest.getParameterNames();
    }
    
    /**
     * String.split takes a regular expression, so a divider such as "." or "|" must be escaped,
     * e.g. "\\|".
     */
    public void setExtensions(String extension, String division) {
        
        String[] extensions = extension.split(division);
        setExtensions(extensions);
        
    }
    
    public void setExtensions(String... extensions) {
        // Resets the list to empty first, so unlike appendExtensions this replaces the earlier
        // list.
        this.extensions = "";
        appendExtensions(extensions);
    }
    
    public void appendExtensions(String extension,String division ) {
        
        String[] extensions = extension.split(division);
        appendExtensions(extensions);
    }
    
    /**
     * Each entry becomes ".entry:", e.g. appending "png" to ".jpg:" gives ".jpg:.png:"; a null or
     * empty array leaves the list as it is.
     */
    public void appendExtensions(String... extensions ) {
        
        StringBuffer strExt = new StringBuffer();
        
        if(extensions != null && extensions.length > 0) {
            
            for(String extension:extensions) {
                strExt.append(".").append(extension).append(":");
            }
            
        }
        
        this.extensions = this.extensions + strExt.toString();
        
    }

    /**
     * Passes when checking is off or the list is empty; otherwise it fails on the first stored
     * file whose extension is empty or not found.
     */
    private boolean permitValidate() {
        
        boolean validate = true;
        
        if(permitExtension && StringUtil.isNotEmpty(extensions)) {
            
            Enumeration<String> files  = getFileNames();
            String key                 = "";
            String extension           = "";
            
            while(files.hasMoreElements()){
                
                key = files.nextElement();
                
                // a file field left empty has no stored file
                if (StringUtil.isNotEmpty(key) && getFilesystemName(key) != null) {
                    
                    // The extension comes from the stored name, and the lookup is a case-sensitive
                    // substring search, so "jpg" and ".jpg" both match ".jpg:.gif:" while "JPG"
                    // does not.
                    extension = FileUtil.getExtension(getFilesystemName(key));
                    
                    // each permitted extension is stored as ".ext:"
                    if(extension.length() == 0 || extensions.indexOf(extension + ":") < 0) {
                        
                        validate = false;
                        break;
                        
                    }
                }
            }
        }
        
        return validate;
        
    }
    
    /**
     * Walks every file field again and removes each stored file that still exists; File.delete
     * only reports failure by returning false, and that result is not used.
     */
    private void deleteUploadFile(){
        
        Enumeration<String> files  = getFileNames();
        String key                 = "";
        String fileSystemName      = "";
        File file                  = null;
        
        while(files.hasMoreElements()){
            
            key = files.nextElement();
            
            if(StringUtil.isNotEmpty(key)) {
                
                fileSystemName = getFilesystemName(key);
                
                // a file field left empty has no stored file
                if(fileSystemName == null)
                    continue;
                
                file = new File(saveDir, fileSystemName);
                
                if(file.exists())
                    file.delete();
                
            }
        }
    }

    /**
     * Builds the timestamp policy on the first call and caches it, so later uploads reuse the same
     * instance unless setFileRenamePolicy replaced it.
     */
    public FileRenamePolicy getFileRenamePolicy() {
        if(fileRenamePolicy == null) {
            setFileRenamePolicy(new FileRenamePolicy() {

                @Override
                public File rename(File file) {
                   String name = file.getName(); 
                   String fileName = "";
                   String extension = "";
                   
                   // The extension keeps its dot and starts at the last dot, so "a.b.pdf" keeps
                   // ".pdf" and a name without a dot gets no extension.
                   int dot = name.lastIndexOf("."); 
                   extension = (dot != -1) ? name.substring(dot) : "";
                   
                   fileName = Long.toString(System.currentTimeMillis());
                   File renameFile = new File(file.getParent() , fileName + extension);
                   
                   // On a clash a counter is appended to the millisecond value, e.g. when
                   // "<ms>.pdf" is taken it tries "<ms>1.pdf", then "<ms>2.pdf", stopping after
                   // 9999 tries with the last candidate.
                   if(renameFile.exists()) {
                       int count = 0;
                       String newName = "";
                       
                       do {
                           
                           count++;
                           newName = fileName +  count + extension;
                           renameFile = new File(file.getParent() , newName);
                           
                       } while(renameFile.exists() && count < 9999);
                   }
                   
                   file.renameTo(renameFile);
                   
                   // The returned File gives the name under which the upload is stored.
                   return renameFile;
                }
                
            });
        }
        return fileRenamePolicy;
    }

    /**
     * Only chooses between the two policies; the choice takes effect at the next upload.
     */
    public void setRandomFileRenamePolicy(boolean isRandom) {
        this.isRandom = isRandom;
    }
    
    public void setFileRenamePolicy(FileRenamePolicy fileRenamePolicy) {
        this.fileRenamePolicy = fileRenamePolicy;
    }

    public MultipartRequest getMultipartRequest() {
        return multipartRequest;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Has an effect only with a non-empty list from setExtensions or appendExtensions.
     */
    public void setPermitExtension(boolean permitExtension) {
        this.permitExtension = permitExtension;
    }
    
}
