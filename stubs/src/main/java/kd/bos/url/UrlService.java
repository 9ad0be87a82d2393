// Host platform stand-in: download addresses of stored files (the file: URL of the local file).
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {

    public static String getAttachmentDownloadUrl(String path) {
        return FileServiceFactory.getAttachmentFileService().resolve(path).toUri().toString();
    }
}
