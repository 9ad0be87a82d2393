/*
 * Returns a new WorkBenchServiceImpl on each call behind IWorkBenchService, so callers depend only
 * on the interface.
 */
package kd.tmc.bei.business.service.factory;

import kd.tmc.bei.business.service.IWorkBenchService;
import kd.tmc.bei.business.service.impl.WorkBenchServiceImpl;

public class WorkBenchServiceFactory {

	public static IWorkBenchService getWorkBenchService() {
		return new WorkBenchServiceImpl();
	}
}
