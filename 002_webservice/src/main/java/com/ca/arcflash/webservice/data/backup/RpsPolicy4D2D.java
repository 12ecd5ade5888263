package com.ca.arcflash.webservice.data.backup;

/** The RPS server's policy for a node's backups; given when the server takes them. */
public class RpsPolicy4D2D {
}
