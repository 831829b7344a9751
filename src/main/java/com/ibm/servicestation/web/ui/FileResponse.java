package com.ibm.servicestation.web.ui;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.lang.invoke.MethodHandles;

public class FileResponse {
    public static final String COPYRIGHT = "Examplesoft Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Examplesoft Ltd. 2011, 2022";
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    /**
     * Default type, used unless a constructor or setMimeType() replaces it. A null passed there
     * replaces it too.
     */
    private String mimeType_ = "application/octet-stream";
    private File file_ = null;
    private byte[] fileContent_ = null;

    /**
     * Constructor
     */
    public FileResponse()
    {
        // Intentional!
    }

    /**
     * Constructor
     *
     * @param mimeType
     *            type of file
     * @param file
     *            file to download
     */
    public FileResponse(String mimeType, File file)
    {
        // The constructors leave the other source null, so only one of file and content is set.
        mimeType_ = mimeType;
        file_ = file;
    }

    /**
     * Constructor
     *
     * @param mimeType
     *            type of file
     * @param fileContent
     *            content of the file to download
     */
    public FileResponse(String mimeType, byte[] fileContent)
    {
        mimeType_ = mimeType;
        // The array is stored by reference, so later changes by the caller change the download.
        fileContent_ = fileContent;
    }

    /**
     * Sets the MIME type to set when providing the file for a file download. The default MIME type is 'application/octet-stream'.
     *
     * @param mimeType
     *            the type of file
     */
    public void setMimeType(String mimeType)
    {
        mimeType_ = mimeType;
    }

    /**
     * Returns the MIME type of files send to the user.
     *
     * @return the MIME type.
     */
    public String getMimeType()
    {
        return mimeType_;
    }

    /**
     * Sets the file to send to the user when providing a file download.
     * If the file is set then any previously set file content is removed. 
     *
     * @param file
     *            the file
     */
    public void setFile(File file)
    {
        // Setting one source clears the other, so at most one of file and content is non-null
        // after a setter.
        file_ = file;
        fileContent_ = null;
    }

    /**
     * Returns the file to send to the user when providing a file download.
     *
     * @return the file
     */
    public File getFile()
    {
        return file_;
    }

    /**
     * Sets the file content to send to the user when providing a file download.
     * If the file content is set then any previously set file is removed. 
     *
     * @param fileContent
     *            the file content
     */
    public void setFileContent(byte[] fileContent)
    {
        fileContent_ = fileContent;
        file_ = null;
    }

    /**
     * Returns the file content to send to the user when providing a file download.
     *
     * @return the file content
     */
    public byte[] getFileContent()
    {
        // This returns the stored array itself, not a copy.
        return fileContent_;
    }
}
