/*
 * Holds the home path and log file path given to the plugin, set through the constructor or the
 * two setters.
 */
package com.ca.AzureLibrary;

public class CPluginInitData {
    public String homePath;
    public String logFilePath;

    public CPluginInitData(String pHomePath, String pLogFilePath) {
        homePath = pHomePath;
        logFilePath = pLogFilePath;
    }

    public void setHomePath(String pHomePath) {
    	homePath = pHomePath;
    }
    public void setLogFilePath(String pLogFilePath) {
        logFilePath = pLogFilePath;
    }
}
