/*
 * Holds request codes 1001 and 1002 for picking from documents and from capture.
 */
package com.syvania.wapp;

public class RequestCode {
    public final static int REQ_CODE_PickFromDocuments = 1001;
    public final static int REQ_CODE_PickFromCapture = 1002;
}
