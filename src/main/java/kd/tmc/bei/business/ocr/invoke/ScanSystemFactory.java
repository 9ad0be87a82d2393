/*
 * Hands out a new ScanServiceImpl on each call, typed as IScanService.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.IScanService;
import kd.tmc.bei.business.ocr.impl.ScanServiceImpl;

public class ScanSystemFactory {

	public static IScanService getScanService() {
		return new ScanServiceImpl();
	}
}
