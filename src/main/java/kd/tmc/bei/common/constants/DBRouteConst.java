/*
 * A database route to tmc, built once and shared as a constant.
 */
package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

public class DBRouteConst {

	public static final DBRoute TMC = DBRoute.of("tmc");
}
