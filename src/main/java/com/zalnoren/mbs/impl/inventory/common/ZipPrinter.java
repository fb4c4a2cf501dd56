/*
 * Joins InventoryPrinter and ZipAttachmentProvider so one wrapped service object exposes both.
 */
package com.zalnoren.mbs.impl.inventory.common;

import org.apache.felix.inventory.InventoryPrinter;
import org.apache.felix.inventory.ZipAttachmentProvider;

public interface ZipPrinter extends InventoryPrinter, ZipAttachmentProvider {
	
}
