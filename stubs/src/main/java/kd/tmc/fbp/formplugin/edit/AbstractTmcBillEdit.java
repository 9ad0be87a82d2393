// Replacement of the maker's shared library: base of bill edit plug-ins (the hooks come from the host's bill plug-in).
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
