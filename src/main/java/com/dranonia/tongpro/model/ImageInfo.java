/*
 * Holds one image entry: folder path and name, image path, id, name, size and URI as strings, a
 * checked flag and a number. Every value is set one at a time through setters, since there is no
 * constructor taking arguments. Nothing is validated, so unset string fields stay null.
 */
package com.dranonia.tongpro.model;

import java.io.Serializable;

public class ImageInfo implements Serializable
{
    private String folderPath;
    private String folderName;
    private String imagePath;
    private String imageId;
    /**
     * `imageName` and `imageSize` have setters but no getters; outside this class they show up
     * only in `toString`.
     */
    private String imageName;
    private String imageSize;
    private String imageUri;
    private boolean imgChecked;
    /**
     * Stays 0 until `setImgNumber` is called.
     */
    private int imgNumber = 0;

    public String getFolderName()
    {
        return folderName;
    }

    public String getFolderPath()
    {
        return folderPath;
    }

    public String getImageId()
    {
        return imageId;
    }

    public String getImagePath()
    {
        return imagePath;
    }

    public String getImageUri()
    {
        return imageUri;
    }

    public boolean isImgChecked()
    {
        return imgChecked;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    public void setFolderPath(String folderPath)
    {
        this.folderPath = folderPath;
    }

    public void setImageId(String imageId)
    {
        this.imageId = imageId;
    }

    public void setImageName(String imageName)
    {
        this.imageName = imageName;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void setImageSize(String imageSize)
    {
        this.imageSize = imageSize;
    }

    public void setImageUri(String imageUri)
    {
        this.imageUri = imageUri;
    }

    public void setImgChecked(boolean imgChecked)
    {
        this.imgChecked = imgChecked;
    }

    public void setImgNumber(int imgNumber)
    {
        this.imgNumber = imgNumber;
    }

    /**
     * Returns the primitive boxed as `Integer`, so the result is never null.
     */
    public Integer getImgNumber()
    {
        return imgNumber;
    }

    @Override
    public String toString()
    {
        // The label reads `VoImgInfo`, and every field is included, null ones printed as null.
        return "VoImgInfo{folderPath='" + this.folderPath + "', folderName='" + this.folderName + "', ImagePath='" + this.imagePath
                + "', ImageID='" + this.imageId + "', ImageName='" + this.imageName + "', ImageSize='" + this.imageSize
                + "', imageUri='" + this.imageUri + "', ImgNumber=" + this.imgNumber + ", isImgCheck=" + this.imgChecked + "}";
    }
}
