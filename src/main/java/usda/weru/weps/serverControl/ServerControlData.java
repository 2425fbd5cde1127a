package usda.weru.weps.serverControl;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.StringTokenizer;

import usda.weru.util.ConfigData;

/**
 * Class to manage keys and files uses for server control data interface.
 */
public final class ServerControlData {
    public static final String cdKeyInterpBase = "CD-SC-windgen-interpolate";
    public static final String cdKeyInterpPrepareDataBase = "CD-SC-windgen-interpolate-prepareData";
    public static final String cdKeyInterpGendataBase = "CD-SC-windgen-interpolate-genData";
    public static final String cdKeyWindgenBase = "CD-SC-windgen";
    public static final String cdKeyCligenBase = "CD-SC-cligen";
    public static final String cdKeyWepsBase = "CD-SC-weps";
    public static final String cdKeySciCombinedBase = "CD-SC-csipCombined";
    public static final String cdKeyDataHandlerBase = "CD-SC-dataHandler";
    public static final String cdKeyAddExec = "-execOnServer";
    public static final String cdKeyAddEndpoint = "-endpoint";
    public static final String cdKeyAddLocalJetty = "-runLocalJetty";
    public static final String cdKeyAddExeFileRef = "-exeFileRef";
    public static final String cdKeyAddJnlpUrlRef = "-jnlpUrlRef";
    public static final String cdKeyAddExeFilename = "-exeFilename";
    public static final String cdKeyAddInFiles = "-inFiles";
    public static final String cdKeyAddOutFiles = "-outFiles";
	public static final String cdKeyAddIfInterp = "-ifInterp";
    public static final String cdKeyAddInvocationBase = "-InvocationUrlBase";
    public static final String cdKeyAddInvocationBaseInstall = "-InvocationUrlBaseInstall";
    public static final String cdKeyAddInstallerEndpoint = "-InstallerEndpoint";
    public static final String cdKeyWebStartBase = "CD-WS";
    public static final String cdKeyAddUpdateFreq = "-UpdateFreq";
    public static final String cdKeyAddUpdateLast = "-UpdateLast";
    public static final String cdKeyAddDownloadTimeAct = "-DownloadTimeActual";
    public static final String cdKeyAddDownloadTimeAvg = "-DownloadSpeedActualAverage";
    public static final String cdKeyAddDownloadSpeedThreshCaution = "-DownloadSpeedThreshCaution";
    public static final String cdKeyAddDownloadSpeedThreshWarn = "-DownloadSpeedThreshWarning";
    public static final String cdKeyDailyUpdateDate = "-UpdateDaily";
    private final String cdKeyCloudProgressLen = "CD-SC-cloudProgressLen";

    public final EnumMap<cdKeyIdx, String> cdKeyMap;

    private final ConfigData configData = ConfigData.getDefault();

    private boolean interpolateMode = false;


    public static enum cdKeyIdx {
        Interpolate, InterpolatePrepareData, InterpolateGenData, Windgen, Cligen, Weps
    }


    /**
     * The argument is not read; this always returns true.
     */
    public static boolean dataExecLocalSet(ConfigData cd) {
        return(true);
    }

    /**
     * Scan the CSIP SCI modules to see if any of these are exec Local
     * here.
     * @param cd config data to search.
     * @return true if any SCI in server is exec local here.
     */
    public static boolean anyCsipSciExecLocalSet(ConfigData cd) {
        boolean ret = false;

        // Each check passes ret through, so the result turns true once any base matches and later
        // checks cannot reset it.
        ret = checkLocalExecSet(cd, cdKeyInterpBase, ret);
        ret = checkLocalExecSet(cd, cdKeyInterpPrepareDataBase, ret);
        ret = checkLocalExecSet(cd, cdKeyInterpGendataBase, ret);
        ret = checkLocalExecSet(cd, cdKeyWindgenBase, ret);
        ret = checkLocalExecSet(cd, cdKeyCligenBase, ret);
        ret = checkLocalExecSet(cd, cdKeyWepsBase, ret);

        return(ret);
    }



    public static boolean anyCsipDataExecLocalSet(ConfigData cd) {
        boolean ret = false;

        ret = checkLocalExecSet(cd, cdKeyDataHandlerBase, ret);

        return(ret);
    }



    /**
     * Returns ret unchanged unless execOnServer is exactly "1" and the endpoint contains
     * "localhost". When execOnServer is "1", the endpoint key must also be set, because its value
     * is used without a null check.
     */
    private static boolean checkLocalExecSet(ConfigData cd, String keyBase, boolean ret) {
        String tStr = cd.getData(keyBase + cdKeyAddExec);
        if (tStr != null) {
            if (tStr.contentEquals("1")) {
                if (cd.getData(keyBase + cdKeyAddEndpoint).contains("localhost")) {
                    ret = true;
                }
            }
        }
        return(ret);
    }



    /**
     * Default Constructor.
     */
    public ServerControlData() {
        cdKeyMap = new EnumMap<>(cdKeyIdx.class);
        cdKeyMap.put(cdKeyIdx.Interpolate, cdKeyInterpBase);
        cdKeyMap.put(cdKeyIdx.InterpolatePrepareData, cdKeyInterpPrepareDataBase);
        cdKeyMap.put(cdKeyIdx.InterpolateGenData, cdKeyInterpGendataBase);
        cdKeyMap.put(cdKeyIdx.Windgen, cdKeyWindgenBase);
        cdKeyMap.put(cdKeyIdx.Cligen, cdKeyCligenBase);
        cdKeyMap.put(cdKeyIdx.Weps, cdKeyWepsBase);

        // init reads cdKeyMap, so the map must be filled first.
        init();
    }


    /**
     * Initialize the tracked exe's filenames.
     */
    public void init() {
        // Writes the -exeFilename keys that findCdBaseFromExe matches against. Call init again
        // after the referenced paths change.
        updateFileName(cdKeyMap.get(cdKeyIdx.Interpolate));
        updateFileName(cdKeyMap.get(cdKeyIdx.InterpolatePrepareData));
        updateFileName(cdKeyMap.get(cdKeyIdx.InterpolateGenData));
        updateFileName(cdKeyMap.get(cdKeyIdx.Windgen));
        updateFileName(cdKeyMap.get(cdKeyIdx.Cligen));
        updateFileName(cdKeyMap.get(cdKeyIdx.Weps));
    }


    /**
     * Set the class into Interpolate mode, where the access functions
     * *may* use the -ifInterp keys.
     */
    public void setInterpolateMode() {
        // There is no way to clear the flag; it stays set for the life of the instance.
        this.interpolateMode = true;
    }


    /**
     * Update the cdKeyAddExeFilename for a given CD Key Base.
     * @param cdKey cd key base to populuate the exe filename for.
     */
    private void updateFileName(String cdKey) {
        // The -exeFileRef value names another key whose value is a path. Only its last element is
        // stored, so "bin/cligen" becomes "cligen".
        String tStr = configData.getData(cdKey + cdKeyAddExeFileRef);
        if (tStr != null) {
            String fName = configData.getData(tStr);
            if (fName != null) {
                tStr = Paths.get(fName).getFileName().toString();
                if (tStr != null) {
                    configData.setData(cdKey + cdKeyAddExeFilename, tStr);
                }
            }
        }
    }


    /**
     * Check and see if the key from this exe is set to
     * execute on the server.
     * @param exeRef execute name to find the base key for.
     * @return true if this exe has execOnServer set to 1.
     */
    public boolean chkExecOnServerSet(String exeRef) {
        // This is a substring test, so any value containing "1" counts, while checkLocalExecSet
        // requires exactly "1".
        return(configData.getData(findCdBaseFromExe(exeRef) + cdKeyAddExec).contains("1"));
    }



    /**
     * Look up the list of files to copy to the server based on
     * the CD data for the given exe tag.
     * @param exeRef exe tag to use to look up.
     * @return list of lement files.
     */
    public String[] getInputFiles(String exeRef) {
        String cdBase = findCdBaseFromExe(exeRef);
        // If we're in interpolate mode and we have a key for this file,
        // use it. If one is not specified, we fall back on the default
        // list.
        if ((interpolateMode) && (configData.getData(cdBase + cdKeyAddIfInterp + cdKeyAddInFiles) != null)) {
            return(getFiles(cdBase + cdKeyAddIfInterp + cdKeyAddInFiles));
        } else {
            return (getFiles(cdBase + cdKeyAddInFiles));
        }
    }



    /**
     * Look up the list of files to be returned from the server based on
     * the CD data for the given exe tag.
     * @param exeRef exe tag to use to look up.
     * @return list of lement files.
     */
    public String[] getOutputFiles(String exeRef) {
        String cdBase = findCdBaseFromExe(exeRef);
        // If we're in interpolate mode and we have a key for this file,
        // use it. If one is not specified, we fall back on the default
        // list.
        if ((interpolateMode) && (configData.getData(cdBase + cdKeyAddIfInterp + cdKeyAddOutFiles) != null)) {
            return(getFiles(cdBase + cdKeyAddIfInterp + cdKeyAddOutFiles));
        } else {
            return (getFiles(cdBase + cdKeyAddOutFiles));
        }
    }



    /**
     * Get the endpoint associated with an exe tag string.
     * @param exeRef exe tag to look for.
     * @return endpoint staring.
     */
    public String getEndpoint(String exeRef) {
        return(configData.getData(findCdBaseFromExe(exeRef) + cdKeyAddEndpoint));
    }


    /**
     * Given MM, WG, or CG string (tag or name of exe), return the CD base
     * key for this data item, e.g., for "cligen" we should return
     * CD-SC-cligen.
     * @param exeRef exe name to find the base key for.
     * @return CD base key string, or null if not found.
     */
    public String findCdBaseFromExe(String exeRef) {
        String tStr = makeExeKey(exeRef);
        // EnumMap iterates in enum declaration order, so the first base whose filename contains
        // the key wins. Every mapped base needs its -exeFilename set, since the lookup result is
        // used without a null check.
        for (String keyStr : cdKeyMap.values()) {
            if (configData.getData(keyStr + cdKeyAddExeFilename).contains(tStr)) {
                return(keyStr);
            }
        }
        return(null);
    }


    /**
     * Convert an executable name to the key/small string used in the configData key map
     * to identify the particular executable.
     * @param exeRef executable name to convert.
     * @return key for passed in exe name.
     */
    private String makeExeKey(String exeRef) {
        // Quotes become spaces and are trimmed away, so a quoted "bin/cligen" gives "cligen".
        String tStr = exeRef.replace('"', ' ').trim();
        tStr = Paths.get(tStr).getFileName().toString();
        return(tStr);
    }


    /**
     * Get the list of files based on CD base key.
     * @param sdKey full key to use in lookup.
     * @return array of files.
     */
    private String[] getFiles(String sdKey) {
        ArrayList<String> retFiles = new ArrayList<>();

        String filesStr = configData.getData(sdKey);
        // Space, colon, comma, semicolon and newline all separate names, and empty tokens are
        // dropped, so "a.in, b.in;;c.in" yields three names. Names cannot contain these
        // characters. The key must be set, because a null string makes the tokenizer throw.
        StringTokenizer st = new StringTokenizer(filesStr, " :,;\n");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            retFiles.add(token);
        }

        return (retFiles.toArray(new String[0]));
    }


    public void modifyForInterpolate(String exeRef, String[] inFiles) {
        String tStr = "";
        for (String file : inFiles) {
            // The trailing comma leaves no empty entry because getFiles drops empty tokens. An
            // empty array stores an empty string, which reads back as no files. This overwrites
            // the plain -inFiles key, not the -ifInterp one.
            tStr = tStr + file + ",";
        }
        configData.setData(findCdBaseFromExe(exeRef) + cdKeyAddInFiles, tStr);

    }


    /**
     * Length of the progress string used between server and client during
     * CSIP cloud run communcation.
     * @return length of progress string.
     */
    public int getProgressLen() {
        // The stored value must be a decimal integer, or Integer.valueOf throws
        // NumberFormatException.
        return(Integer.valueOf(configData.getData(cdKeyCloudProgressLen)));
    }
}
