// Host platform stand-in: gives the file service extensions.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {

    private static final ImageFileServiceExt IMAGE = new ImageFileServiceExt();

    public static ImageFileServiceExt getImageFileServiceExt() {
        return IMAGE;
    }
}
