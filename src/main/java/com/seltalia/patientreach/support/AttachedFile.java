/*
 * Carries an attached image as a Bitmap, together with its file path and full-size byte count, and
 * lets it pass between Android components as a Parcelable. writeToParcel writes the bitmap, then
 * the path, then the byte count, and the private Parcel constructor reads them back in that same
 * order, so the two must always change together. CREATOR sends both of its createFromParcel
 * overloads to that constructor and ignores the supplied class loader.
 */
package com.seltalia.patientreach.support;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class AttachedFile implements Parcelable {

    private Bitmap attachedFile;
    private String filePath;
    private long fullSizeByteCount;

    public static final Parcelable.Creator<AttachedFile> CREATOR = new ClassLoaderCreator<AttachedFile>() {
        @Override
        public AttachedFile createFromParcel(Parcel parcel, ClassLoader loader) {
            return new AttachedFile(parcel);
        }

        @Override
        public AttachedFile createFromParcel(Parcel parcel) {
            return new AttachedFile(parcel);
        }

        @Override
        public AttachedFile[] newArray(int size) {
            return new AttachedFile[size];
        }
    };

    public AttachedFile(Bitmap bitmap, String path, long byteCount) {
        attachedFile = bitmap;
        filePath = path;
        fullSizeByteCount = byteCount;
    }

    private AttachedFile(Parcel parcel) {
        // A null loader makes readParcelable use the default class loader, which is enough for the
        // framework Bitmap class.
        attachedFile = parcel.readParcelable(null);
        filePath = parcel.readString();
        fullSizeByteCount = parcel.readLong();
    }

    public Bitmap getAttachedFile() {
        return attachedFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFullSizeByteCount() {
        return fullSizeByteCount;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the written content holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored, and the bitmap is always written with flags 0.
        parcel.writeParcelable(attachedFile, 0);
        parcel.writeString(filePath);
        parcel.writeLong(fullSizeByteCount);
    }
}
