// Host platform stand-in: image file service extension; the real path of a stored image is its local file.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;

public class ImageFileServiceExt {

    public String getRealPath(String path) {
        return FileServiceFactory.getAttachmentFileService().resolve(path).toAbsolutePath().toString();
    }
}
