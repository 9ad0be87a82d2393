// Host platform stand-in: print service; a PDF is stored in the file service and its URL returned.
package kd.bos.servicehelper.print;

import java.io.ByteArrayInputStream;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class NotePrintService {

    public String createPdfUrl(LocaleString name, byte[] pdf) {
        String path = "/print/" + UUID.randomUUID() + "/" + name.getLocaleValue() + ".pdf";
        FileServiceFactory.getAttachmentFileService().upload(path, new ByteArrayInputStream(pdf));
        return UrlService.getAttachmentDownloadUrl(path);
    }
}
