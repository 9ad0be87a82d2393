/*
 * Handles receipt files on the attachment file service: it normalises stored paths, builds
 * download links, turns an image into a one-page PDF, renders a PDF or an image to PNG bytes, and
 * makes random upload paths. All conversions run in memory with PDFBox and ImageIO.
 */
package kd.tmc.bei.common.helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * 电子回单文件：路径、预览、转换与上传。
 */
public class ReceiptPrintHelper {

	/**
	 * 回单文件在附件文件服务上的路径（以 / 开头）；文件名为空时返回空串。
	 */
	public static String getRealUploadUrl(String uploadFileName) {
		if (StringUtils.isBlank(uploadFileName)) {
			return "";
		}
		// Example: " a/b.pdf " gives "/a/b.pdf", and "/a/b.pdf" is returned unchanged.
		String name = uploadFileName.trim();
		return name.startsWith("/") ? name : "/" + name;
	}

	public static String getRealUploadUrl(DynamicObject receipt) {
		return getRealUploadUrl(receipt.getString("uploadfilename"));
	}

	/**
	 * 图片转为 PDF（一页，页面大小同图片），结果加入 pdfByteList。
	 */
	public static void imageConvertPdf(String fileName, List<byte[]> pdfByteList, InputStream image) {
		try (PDDocument pdf = new PDDocument()) {
			// The input must be in a format ImageIO can read; for other formats read returns null
			// and getWidth throws.
			BufferedImage picture = ImageIO.read(image);
			// The page size is the image size in pixels, used as PDF points, so a 600x800 image
			// gives a 600x800 page with the image drawn at the origin.
			PDPage page = new PDPage(new PDRectangle(picture.getWidth(), picture.getHeight()));
			pdf.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
				content.drawImage(LosslessFactory.createFromImage(pdf, picture), 0, 0);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The document is saved before it closes, and an IOException from reading, drawing or
			// saving surfaces as UncheckedIOException.
			pdf.save(out);
			pdfByteList.add(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getFilePreviewUrl(String fileUrl) {
		return UrlService.getAttachmentDownloadUrl(fileUrl);
	}

	/**
	 * 文件（fileUrl 或 inputStream）按页转为 PNG 图片：fileType 为 pdf 时每页一张，否则为图片本身。
	 */
	public static List<byte[]> pdfToPng(InputStream inputStream, String fileUrl, String fileType, String bankCateNum) throws IOException {
		List<byte[]> pages = new ArrayList<>(4);
		// A non-empty fileUrl wins over inputStream; either way this try closes the stream,
		// including a stream the caller passed in.
		try (InputStream in = StringUtils.isNotEmpty(fileUrl) ? FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl) : inputStream) {
			// Any fileType other than exactly lower-case pdf is read as a single image and gives
			// one page.
			if (!"pdf".equals(fileType)) {
				pages.add(png(ImageIO.read(in)));
				return pages;
			}
			try (PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
				PDFRenderer renderer = new PDFRenderer(pdf);
				for (int i = 0; i < pdf.getNumberOfPages(); i++) {
					// Each page is rendered at 150 DPI, so an A4 page of 595x842 points gives
					// about 1240x1754 pixels.
					pages.add(png(renderer.renderImageWithDPI(i, 150)));
				}
			}
		}
		return pages;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * 图片在图片文件服务上的存放路径（不以 / 开头）。
	 */
	public static String generateUploadPath(String fileName) {
		// The random UUID segment keeps files with the same name apart.
		return "bei/receipt/" + UUID.randomUUID() + "/" + fileName;
	}

	/**
	 * 上传图片到 storeRoute，返回其路径。
	 */
	public static String uploadPngToServer(String fileName, String storeRoute, InputStream inputStream) {
		return FileServiceFactory.getAttachmentFileService().upload(storeRoute, inputStream);
	}
}
