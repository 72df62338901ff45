package com.dranonia.tongpro.model;

import java.io.Serializable;

/**
 * Data for one image in a picker. imgNumber defaults to 0, and imageName and imageSize can be set
 * but have no getters.
 */
public class ImageInfo implements Serializable
{
    private String folderPath;
    private String folderName;
    private String imagePath;
    private String imageId;
    private String imageName;
    private String imageSize;
    private String imageUri;
    private boolean imgChecked;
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

    public void setFolderName(String paramString)
    {
        this.folderName = paramString;
    }

    public void setFolderPath(String paramString)
    {
        this.folderPath = paramString;
    }

    public void setImageId(String paramString)
    {
        this.imageId = paramString;
    }

    public void setImageName(String paramString)
    {
        this.imageName = paramString;
    }

    public void setImagePath(String paramString)
    {
        this.imagePath = paramString;
    }

    public void setImageSize(String paramString)
    {
        this.imageSize = paramString;
    }

    public void setImageUri(String paramString)
    {
        this.imageUri = paramString;
    }

    public void setImgChecked(boolean paramBoolean)
    {
        this.imgChecked = paramBoolean;
    }

    public void setImgNumber(int paramInt)
    {
        this.imgNumber = paramInt;
    }

    /**
     * The int is boxed on return; callers comparing the result with == against another Integer may
     * get false for equal values above 127.
     */
    public Integer getImgNumber()
    {
        return imgNumber;
    }

    @Override
    public String toString()
    {
        return "VoImgInfo{folderPath='" + this.folderPath + "', folderName='" + this.folderName + "', ImagePath='" + this.imagePath
                + "', ImageID='" + this.imageId + "', ImageName='" + this.imageName + "', ImageSize='" + this.imageSize
                + "', imageUri='" + this.imageUri + "', ImgNumber=" + this.imgNumber + ", isImgCheck=" + this.imgChecked + "}";
    }
}
