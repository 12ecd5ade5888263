package com.ca.arcflash.webservice.data.backup;

/**
 * Mail settings of a plan.
 */
public class BackupEmail {
}
