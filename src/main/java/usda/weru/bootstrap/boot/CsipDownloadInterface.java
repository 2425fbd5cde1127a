package usda.weru.bootstrap.boot;

import csip.Client;
import csip.utils.JSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import weps.ws.csipInterface.downloader.wepsDownloadDialogIf;

/*
 * class for downloading files from the wepserver using the CSIP interface
 */
public class CsipDownloadInterface {

    //create INSTANCE
    //  then call either doDownload methods, if doDownload(dlgIf) then will update GUI
	
    
    //FIELDS 
	protected String serverUrl;  
	protected String destDirName; //destDirName  is the file names folder REQUIRED
	protected File destDir; 
	
    protected final Client client;
    protected static Logger clientLog; 
    protected final int checkConnectTime=200;
    protected final String csipVerFileName;
    protected File verFile;
    protected String versionStr;
    protected String workingDirName;
    
    //NOTE the version file is for the entire build, not for individual files
    
   //ARS or NRCS type mode control
   protected boolean isNRCSmode=false;
   
   protected String CsipUrlProtocol;
   
   protected String bootBuildName; //e.g. "NRCS_daily"
   
   protected String dataVerTypeName; 
   
   /*
    * the local file folders for WEPS WS data  (on the client box)
    */
   protected static  String wepsWsDataDirName; 
   protected static  String wepsWsDataBaseDirName;


   //NOTE the names are case sensitive
   protected String[] ZipNamePrefixesToSkip={"CRLMOD4"}; //zip file name prefixes that are not unpacked
    
    public CsipDownloadInterface(String endPoint, String destDirName, String DataDirName, String DataBaseDirName) throws IOException{
    
    this.destDirName = fixSlash(destDirName);
    this.destDir = new File(this.destDirName);
    wepsWsDataDirName = fixSlash(DataDirName);
    wepsWsDataBaseDirName = fixSlash(DataBaseDirName);
    clientLog = Logger.getLogger("CsipDownLoader");
    client = new Client(clientLog);
    csipVerFileName = "csip-weps-data-version.txt";
    verFile = null;
    versionStr=null;
    workingDirName=null;
    
    CsipUrlProtocol=WepsCsipUtil.getUrlProtocol(endPoint);
    
    // look up the data handler service endpoint if not given directly
    if(!endPoint.contains("d/dataHandler")){
        String newEndpoint="";
        try{
            JSONArray resJson  = new JSONArray(client.doGET(endPoint));

            for(int i=0; i < resJson.length(); i++){
                JSONObject resObj = resJson.getJSONObject(i);

                // The first service whose name starts with "WEPS-DataHandler" and whose version
                // starts with "1.1" is used.
                if (resObj.getString("name").startsWith("WEPS-DataHandler") &&
                    resObj.getString("version").startsWith("1.1")){
                    newEndpoint=resObj.getString("service_url");
                    break;
                }
            }
        }
        catch (Exception ex){
            clientLog.log( Level.SEVERE, " CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:"+endPoint, ex );
        }
        
        // Errors above are only logged, so an empty result here is what turns a failed lookup into
        // an IOException.
        if (newEndpoint.length()<1)
            throw new IOException("CsipDownloadInterface ERROR: failed to retrieve model endpoint from specified URL:"+endPoint);
        
        // Collapses a doubled slash in front of the "d" path segment of the returned service URL.
        newEndpoint=newEndpoint.replace("//d", "/d");
        endPoint=newEndpoint;
        
        // The protocol of the given endpoint is put back onto the discovered URL.
        if(CsipUrlProtocol!=null)
            endPoint=this.CsipUrlProtocol+WepsCsipUtil.stripUrlProtocol(endPoint);
    }
    
    this.serverUrl=endPoint;

    // The constructor always ends in NRCS mode; call setARSMode afterwards to switch.
    isNRCSmode=true;    
    }    
  
  public static String getWepsWsDataDirName() {return wepsWsDataDirName;}   

  public void setNRCSMode(){
    this.isNRCSmode=true;
  }
  public void setARSMode(){
    this.isNRCSmode=false;
  }
  
  public String getVersionStr(){ return this.versionStr; }
  
  /**
   * fix the slashes and doubled Data folders in the pathname
   */
  private static String fixSlash(String path) {
      // Backslashes become slashes first, e.g. "C:\w\Data\Data\x" becomes "C:/w/Data/x".
      path = path.replace('\\', '/');
      path = path.replace("Data/Data","Data");  //fixes
      path = path.replace("Data\\Data","Data");  //fixes
      // In a path holding "DataBases", every "Data/" is removed, e.g. "/w/Data/x/DataBases"
      // becomes "/w/x/DataBases".
      if(path.contains("DataBases")){ //fixes
          path=path.replace("Data/","");
          path=path.replace("Data\\","");
      }  
   
      return path;
    }
 
  
  public void doDownload(wepsDownloadDialogIf dlgIf) throws Exception{
        doDownload( dlgIf, null, null );
  }
  
  public void doDownload() throws Exception{
        doDownload( null, null, null );
  }
  
  public void doDownload(wepsDownloadDialogIf dlgIf, 
                         JTextArea jta, 
                         String buildName) throws Exception{

    String names[] = new String[1];
    
    bootBuildName = "ARS_daily";
    dataVerTypeName = "Daily";
    
    if( buildName != null ){
    bootBuildName=buildName;

      // "_pre_release" must be tested before "_release", since it also contains "_release".
      // Example: "NRCS_pre_release" gives "Prerel". Any other name falls back to ARS_daily and
      // Daily.
      if(buildName.contains("_daily")) {
          dataVerTypeName="Daily";
      } else if(buildName.contains("_pre_release")){
          dataVerTypeName= "Prerel";
      }else if(buildName.contains("_release")){
          dataVerTypeName= "Release";
      } else {
          bootBuildName="ARS_daily";
          dataVerTypeName="Daily";
      }
    }
    
    //Iterate over the packages and download
    //    Unpack the zip packages into the destination dir
try{
        
     //write the version to a temp file FIRST to avoid errors with an INCOMPLETE download
     putTempLocalDownloadVersionFile(); //will destroy any existing file
      
       //** measure performance - roughly estimate the download speed
       
      if( dlgIf != null ) {
          dlgIf.setProgress(0);
          dlgIf.setProgressIndeterminate(false);
          // The speed estimate uses a real download. On a 1.0 handler the tables zip is fetched
          // and its folder deleted afterwards.
          if(this.serverUrl.contains("dataHandler/1.0")){
              dlgIf.startSpeedTimer();
              downloadFile(this.destDir, "tables/tables.zip", "tables", "ARSDailyID");
              File testFile = new File(this.destDir, "tables/tables.zip");
              dlgIf.stopSpeedTimer(testFile.length());
              FileUtils.deleteDirectory(testFile.getParentFile());
          } else {
              String testFileName = "revision.txt";
              dlgIf.startSpeedTimer();
              int iterate = 4;
              // Each pass overwrites the same file, so the total bytes are its length times 4.
              for(int i = 0; i < iterate; i++){
                downloadFile(this.destDir, testFileName, "", "ARSDailyID");
              }
              File testFile = new File(this.destDir, testFileName);
              dlgIf.stopSpeedTimer(testFile.length()*iterate);
          }
      }

      //Get the RESTful information needed to list packages and list 
      JSONObject serviceParms = loadParmsForPackagesCmd();
      // An empty File array posts the request with no attachments.
      JSONObject serviceResult=client.doPOST(this.serverUrl, serviceParms, new File[0] );
      JSONObject packageObj = parsePackagesRes(serviceResult);  
      String packageId = packageObj.getString("resourceID");
      String packageName = packageObj.getString("packageName");
      // Load the package names.
      serviceParms = loadParmsForListPackageFiles(packageId);
      serviceResult=client.doPOST(this.serverUrl, serviceParms, new File[0] );
     
      // The service reply nests the list under result[0].value.
      JSONArray resultSubset = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
      // two dimensional array. First column is the parent dir name, second is file; third is the full path/file
      String[][] packageInfo = parsePackageNames(resultSubset);
      if(dlgIf != null)
          dlgIf.setProgressMax(packageInfo.length);
      String typeStr = isNRCSmode ? "NRCS" : "ARS";
      String basePackageZipName = typeStr+dataVerTypeName+".zip";
      // package folders already cleared in this download
      Set<File> clearedDirs = new HashSet<>();
      // download the packages
      for(int i = 0; i < packageInfo.length; i++){
          if(dlgIf != null ){
              dlgIf.setProgress(i+1); // Keep track of the count
          }
          // Files with no parent folder give an empty first column and are not downloaded here.
          if(packageInfo[i][0].length() != 0){            
              String csipPackageName = packageInfo[i][0];
              File currentDownloadDir = new File(destDir, csipPackageName);
              // Both the package folder and the file path must resolve inside destDir; otherwise
              // the entry is skipped.
              if (!isInsideDir(destDir, currentDownloadDir)
                      || !isInsideDir(destDir, new File(this.destDir.getPath(), packageInfo[i][2]))) {
                  clientLog.log( Level.WARNING, "Skipping package file outside install dir:" + packageInfo[i][2]);
                  continue;
              }
              // On error post message and then continue.
              try {
                  // The whole package folder is cleared before its first file so files dropped from
                  // the server do not linger. Failure only logs and the install goes on.
                  if (clearedDirs.add(currentDownloadDir))
                      FileUtils.deleteDirectory(currentDownloadDir);
              } catch (IOException ex){
                  clientLog.log( Level.WARNING, "Could not clean install dir:" + currentDownloadDir + " but install continuing.");
                  clientLog.log( Level.WARNING, "Usual cause of this error is another instance of the WEPS program running concurrently");
              }
              File packageFile = new File(this.destDir.getPath(), packageInfo[i][2]);
              System.out.println("Downloading for package:" + packageInfo[i][1]);
              Boot.updateBootDialog( "Downloading package: " + packageInfo[i][1] + "...\n" );
              // The same one-element array is reused for each package.
              names[0] = packageInfo[i][2];
              downloadPackage(destDir, names, csipPackageName, packageId, dlgIf);
              // Unzip if necessary
              if(packageFile.getName().endsWith(".zip")){
                  System.out.println("unpacking:" + packageFile.getPath());
                  Boot.updateBootDialog( "Unpacking zipped package: " + packageFile.getName() + "\n" );
                  unzip(packageFile);
                  packageFile.delete();
                  stripAfterUnzip(packageFile.getParentFile());
              }
              // Rename for possible spaces and parens
              else{
                  stripFileName(packageFile);
              }          
          }
      }
            // rename file version
      putFinalLocalDownloadVersionFile();

      // Complete the progress bar
      if( dlgIf != null ) {
          dlgIf.setProgressComplete();
      }  

      // Marked unpacked only after every package and the version rename are done.
      Boot.setUnpacked( true );
      createLibDir();
      
    }
    
    catch( Exception ex ) {
    clientLog.log(Level.SEVERE, "Error in doDownload", ex);
    throw ex;
    }
  }
  /**
   * The folder is made under the static data dir, with doubled slashes collapsed first.
   */
  private void createLibDir(){
      // make sure the lib folder exists
    String libDirName = wepsWsDataDirName+"/bin/Java/lib";
    libDirName = libDirName.replaceAll("//", "/");
    System.err.println("libDirName: " + libDirName);
    File libDir = new File(libDirName);
    if (libDir.exists() ==  false){
        System.out.println("Making the lib directory");
        libDir.mkdirs();
    }
  }

  /**
   * Asks for one file of a package; the server replies with a URL that getCsipDownloadResults
   * fetches.
   */
  protected JSONObject loadParmsForGetFileCmd(String fileName, String packageId) throws JSONException 
  {
    JSONArray jsonParmsArr = new JSONArray()
            .put(new JSONObject().put("name","dataRequest").put("value","getPackageFile"));
    jsonParmsArr.put (new JSONObject().put("name","packageId").put("value", packageId));         
    jsonParmsArr.put( new JSONObject().put("name","fileName").put("value", fileName) );    
    JSONObject modelParms = new JSONObject()
            .put("metainfo", new JSONObject())
            .put("parameter", jsonParmsArr);
    
    return modelParms;
}
  protected JSONObject loadParmsForPackagesCmd() throws JSONException {
    JSONArray jsonParmsArr = new JSONArray()
            .put(new JSONObject().put("name","dataRequest").put("value","listAllPackages"));
    JSONObject modelParms = new JSONObject()
            .put("metainfo", new JSONObject())
            .put("parameter", jsonParmsArr);
    
    return modelParms;
}
  protected JSONObject loadParmsForListPackageFiles(String packageId) throws JSONException {
    JSONArray jsonParmsArr = new JSONArray()
            .put(new JSONObject().put("name","dataRequest").put("value","listPackageFiles"))
            .put(new JSONObject().put("name","packageId").put("value", packageId));
    JSONObject modelParms = new JSONObject()
            .put("metainfo", new JSONObject())
            .put("parameter", jsonParmsArr);
    
    return modelParms;
}
  protected JSONObject parsePackagesRes(JSONObject serviceResult) throws JSONException 
  {
     String srchStr = this.isNRCSmode ? "NRCS" : "ARS";      
     JSONArray packages = serviceResult.getJSONArray("result").getJSONObject(0).getJSONArray("value");
     for (int idx=0; idx<packages.length(); idx++) {
         JSONObject packageObj=packages.getJSONObject(idx);
         String packageName = packageObj.getString("packageName");
         // The first package whose name contains both the version type and the mode wins, e.g.
         // "NRCSDaily" in NRCS mode with dataVerTypeName "Daily".
         if(packageName.contains(this.dataVerTypeName) && packageName.contains( srchStr ))  
            return packageObj;
     }

    // If it gets here - that is bad
    throw new JSONException("No matching package found to download");
  }
  /**
   * Example: "a/tables/tables.zip" gives {"tables", "tables.zip", "a/tables/tables.zip"}. Only the
   * last folder name is kept, and a top-level file gets "".
   */
  protected String[][] parsePackageNames(JSONArray serviceResult) throws JSONException {
      ArrayList<String[]> result = new ArrayList<>();
        for(int idx = 0; idx < serviceResult.length(); idx++){
            JSONObject tObj = serviceResult.getJSONObject(idx);
            String[] tStrArr = new String[3];
            String fileName = tObj.getString("value");
            // Create a new file object and get the name.
            File file = new File(fileName);
            String parentFileName = file.getParent();
            parentFileName = (parentFileName == null) ? "" : new File(parentFileName).getName(); 
            // Now store the strings in an object
            tStrArr[0] = parentFileName;
            tStrArr[1] = file.getName();
            tStrArr[2] = fileName;
            result.add(tStrArr);
        }
        String[][] ret = new String[0][0];
        ret = result.toArray(ret);
        return ret;
    }
  /**
   * Fetch the list of files from the server and download them to a
   * local folder.
   * @param destDirBase - Local dir to put files in.
   * @param fileNames - Set of file names to download.
   * @throws Exception 
   */
  public void downloadPackage(File destDirBase, String[] fileNames, String packageName, String packageId, wepsDownloadDialogIf dlgIf) 
      throws Exception {
    
    try {
        // Counts down the files left: a progress line every 200 and a dot every 10.
        int i=fileNames.length;
        
      for (String fileName : fileNames) {
          if( dlgIf != null ) {
              dlgIf.startSpeedTimer();
          }
          downloadFile(destDirBase, fileName, packageName, packageId);
          
          if(dlgIf != null)
          {
              long fsize =  new File(destDirBase, fileName).length();
              dlgIf.stopSpeedTimer(fsize);
          }
          if(i%200==0) System.out.printf("\n %d files remaining ",i);
          i--;
          if(i%10==0) System.out.print(".");
        
          // Thread.interrupted clears the flag, so the interrupt is turned into an exception here;
          // it is checked once per file.
          if (Thread.interrupted()) {
              System.err.println("Interrupt found in doDownload");
              throw new Exception("downloadPackage: Interrupt found in doDownload");
          }
      }
      
      System.out.println("");
    }
    catch( Exception ex ) {
    clientLog.log(Level.SEVERE, "Server download call failed", ex);
    throw ex;
    }
  }
  
 /**
   * Fetch the file from the server and download to a local folder.
   * @param destDirBase - Local dir to put files in.
   * @param fileName - File name to download.
   * @param packageId - Target package ID 
   * @throws Exception 
   */
  protected void downloadFile(File destDirBase, String fileName, String packageName, String packageId)
      throws Exception {

      JSONObject serviceParms = loadParmsForGetFileCmd(fileName, packageId);
      JSONObject serviceResult=client.doPOST(this.serverUrl, serviceParms, new File[0] );
      getCsipDownloadResults(serviceResult, destDirBase, client, fileName);

    }
    
  
protected void getCsipDownloadResults(JSONObject resp, File resultFolder,
   Client client, String fileName) throws Exception {
    JSONArray arr = resp.getJSONArray("result");
    Map<String, JSONObject> rmap = JSONUtils.preprocess(arr);
    for (String key : rmap.keySet()) {
        JSONObject val = rmap.get(key);
        String url = val.getString("value");
        if (url == null) {
            throw new Exception("Expecting file in result: "+key);
        } else if (url.startsWith("http") && url.contains("/q/")) {
           // Only the result whose URL ends in its own key is saved; others are skipped.
           if (!url.endsWith(key)){ continue; }
           if (!resultFolder.exists())
               resultFolder.mkdirs();
               
          if(CsipUrlProtocol!=null)
            url=CsipUrlProtocol+WepsCsipUtil.stripUrlProtocol(url);
           
          File outFile = new File(resultFolder, fileName );
           // fileName comes from the server, so the output path is checked to stay inside
           // resultFolder before writing.
           if (!isInsideDir(resultFolder, outFile)) {
               throw new Exception("Output file outside target dir: "+fileName);
           }
           client.doGET(url, outFile);
           // A GET that returns without creating the file is an error for this key.
           if (!outFile.exists()) {
               throw new Exception("Missing output file: "+key);
           }
        }
   }
}
  

  /**
   * Unpacks any zip met during the walk and decodes escaped names of all other files.
   */
  protected class ZipFileVisitor extends SimpleFileVisitor<Path> {

     @Override
     public FileVisitResult visitFile(Path filePath,
                                      BasicFileAttributes attrs) throws IOException {
          if(filePath.toString().endsWith(".zip")){
              unzip(filePath.toFile());
          } else {
            stripFileName(filePath.toFile());                  
          }
          return FileVisitResult.CONTINUE;
     }
    @Override
    public FileVisitResult postVisitDirectory(Path dirPath, 
                                              IOException exc) 
                                              throws IOException {
        
        if (exc != null) {
            throw exc;
        }
        // check to see if the directory has a %20 in the name that needs to be stripped
        String name = dirPath.getFileName().toString();
        // Contents were moved out to the decoded path, so the escaped folder is removed
        // afterwards. Files.delete fails on a folder that is not empty; that is only logged.
        if (nameNeedsSubstitute(name)){
            // report on failure and continue
            try{
                Files.delete(dirPath);
            }
            catch (IOException ex) {
                clientLog.log( Level.WARNING, "Could not clean install dir:" + dirPath + " but install continuing.");
                clientLog.log( Level.WARNING, "Usual cause of this error is another instance of the WEPS program running concurrently");
            }
            
        }
        return FileVisitResult.CONTINUE;
    }
}
/**
 * After unzipping - the file paths will likely contain %20 that needs to be stripped.
 * A file walk is implemented here.
 * @param file - dir of files to strip. 
 */
protected void stripAfterUnzip(File file) throws Exception {
    try{
        Files.walkFileTree(file.toPath(), new ZipFileVisitor() );
    }
    catch( IOException ex ) {
    clientLog.log(Level.SEVERE, "Error in stripAfterUnzip", ex);
    throw ex;
    } 
}
/**
 * After unzipping - the file paths will likely contain %20 that needs to be stripped.
 * @param file - file to strip
 * @throws IOException
 */
protected void stripFileName( File file )throws IOException{
    // The whole path is decoded, so files inside escaped folders move to the decoded folder, which
    // is created if needed.
    String name = file.getPath();
    if (nameNeedsSubstitute(name)){
        name = unSubstituteNameStr(name);
        File parent = new File(name).getParentFile();
        if (! parent.exists()){
            parent.mkdirs();
        }
        try{            
            Files.move(file.toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }    
        catch( IOException ex ) {
        clientLog.log(Level.SEVERE, "Renaming FAILED: from:"+file.getPath()+" to:"+name, ex);
        throw ex;
        }
    }
}
/**
 * Returns true if it finds %20 or escaped parens in the given file name
 * @param name
 * @return - true if substitute needed
 */
protected boolean nameNeedsSubstitute(String name) {
    // The non-short-circuit "|" evaluates all three tests; the result is the same as with "||".
    return (name.contains("%20") | 
            name.contains("%28") |
            name.contains("%29") 
           );
}
/**
 * Substitute for escape sequences
 * @param name - file name to process
 * @return 
 */
protected String unSubstituteNameStr(String name) {
    // Example: "My%20File%28a%29" becomes "My File(a)". Only these three escapes are decoded.
    if (name.contains("%20")){
        name = name.replace("%20", " ");
    }
    if (name.contains("%28")){
        name = name.replace("%28", "(");
    }
    if (name.contains("%29")){
        name = name.replace("%29", ")");
    }
    return name;
}

    /**
     * checks if the current version installed locally is the same as the one
     *   on the remote (Domain) server, if it exists
     *
     * @return boolean - true if it's up to date
     */
    public boolean checkLocalDownloadVersion() {

        boolean ret = false;
        try {
            String res = client.doGET(serverUrl);
            versionStr = new JSONObject(res).getJSONObject("metainfo").getString("version");
            // 13 is the length of "data version:", so only the text after the marker is kept, e.g.
            // "WEPS data version:2.1.0" gives "2.1.0".
            versionStr = versionStr.substring(versionStr.indexOf("data version:") + 13);
            // Anything shorter than 5 characters is treated as version "0.0.0".
            if(versionStr == null || versionStr.length() < 5) versionStr = "0.0.0";
            //For dataHandler we always just download dataHandler
            workingDirName = "dataHandler";
            verFile = new File(this.destDirName + "/" + workingDirName, workingDirName + "." + csipVerFileName);
            if (verFile.exists()){
                //CHECK if version is current  
                String existingVer;
                try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                    existingVer = reader.readLine();
                }

                // Must match the line written by putTempLocalDownloadVersionFile. An empty file
                // makes readLine return null; the exception is caught below and the method returns
                // false.
                if (existingVer.contains("CSIP DataHandler: v "+versionStr)){
                    ret = true;
                    System.out.printf("Directory %s is update with the server (%s)\n", workingDirName, serverUrl);
                    System.out.printf(" version string: (%s)\n", versionStr);
                }
            }
        } catch (Exception ex) {
            clientLog.log( Level.SEVERE, "checkLocalDownloadVersion error",  ex);
        }

        return ret;
    }

    /**
     * writes the server's current version to a temporary local version file
     *
     * @return void
     */
    protected void putTempLocalDownloadVersionFile() {

        try {
            String res = client.doGET(serverUrl);
            versionStr = new JSONObject(res).getJSONObject("metainfo").getString("version");
            versionStr = versionStr.substring(versionStr.indexOf("data version:") + 13);
            // The same "0.0.0" as checkLocalDownloadVersion compares against.
            if(versionStr == null || versionStr.length() < 5) versionStr = "0.0.0";
            //For dataHandler we always just download dataHandler
            workingDirName = "dataHandler";
            // The ".inProgress" name is never what checkLocalDownloadVersion reads, so a download
            // that stops part way leaves no matching version file.
            verFile = new File(this.destDirName + "/" + workingDirName, workingDirName + "." + csipVerFileName+".inProgress");
            verFile.getParentFile().mkdirs();
            // Errors anywhere in this method are only logged; the download still goes ahead.
            verFile.createNewFile();
 
            BufferedWriter writer = new BufferedWriter(new FileWriter(verFile));
            writer.write("CSIP DataHandler: v "+versionStr + "\n");
            writer.flush();
            writer.close();

        } catch (Exception ex) {
            clientLog.log( Level.SEVERE, "putTempLocalDownloadVersionFile error",  ex);
        }

    }
    
    /**
     * moves the temp version file over the working version file
     *
     * @return void
     */
    protected void putFinalLocalDownloadVersionFile() {

        try {
            //For dataHandler we always just download dataHandler
            workingDirName = "dataHandler";
            verFile = new File(this.destDirName + "/" + workingDirName, workingDirName + "." + csipVerFileName);
            // Only reached after every package is downloaded and unpacked; REPLACE_EXISTING lets
            // it overwrite the previous version file.
            Files.move(new File( verFile.getParentFile(), verFile.getName()+".inProgress" ).toPath(),   verFile.toPath(),  
                                  StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            clientLog.log( Level.SEVERE, "putFinalLocalDownloadVersionFile error",  ex);
        }

    }  
    
    /**
     * Size of the copy buffer used when extracting zip entries.
     */
    private static final int  BUFF = 8192;

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator keeps a sibling that only shares a prefix (dest vs dest2) from
        // passing, and makes the dir itself count as outside. Canonical paths resolve ".." and
        // links before the compare.
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

      /**
       * Unzips a specified zip file into its own folder.
       * 
       * @param zip Zip file
       * @throws IOException 
       */
    public File unzip(File zip) throws IOException{
        return unzip(zip, zip.getParentFile());
    }
      /**
       * Unzips a specified zip file to a specified location.
       * 
       * @param zip Zip file
       * @param dir Location to unzip to
       * @throws IOException
       */
  public File unzip(File zip, File dir) throws IOException {
      // Skipped zips are left packed and dir is still returned.
      if(validateUnzip(zip, dir)){
        byte[] buffer = new byte[BUFF];
        try (ZipFile archive = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> e = archive.entries();
            while(e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                File file = new File(dir, entry.getName());
                // skip entries that would land outside the target dir
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    clientLog.log(Level.WARNING, "Skipping zip entry outside target dir:" + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    if (!file.getParentFile().exists())
                        file.getParentFile().mkdirs();
                    
                    try (InputStream in = archive.getInputStream(entry);
                         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        int read;
                        while((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }

                    // -1 means the entry has no stored time, so the file keeps its extraction time.
                    if (entry.getTime() != -1)
                      file.setLastModified(entry.getTime());
                 }
             }
        }
     }
     return dir;                                                                  
  }
  /**
   * Returns false if the zip file name starts with one of the prefixes to skip
   * @param zip
   * @param dir
   * @return - true if the zip should be unpacked
   */
  protected boolean validateUnzip(File zip, File dir) {
      String zipFileName = zip.getName();
      // Prefixes are compared case sensitively against the file name only.
      for(String s : ZipNamePrefixesToSkip){
        if(zipFileName.startsWith(s)){
            clientLog.log(Level.INFO, "Skipping unzip for:" + zipFileName );
            return false;
        }
      }
      return true;
  }

  }
