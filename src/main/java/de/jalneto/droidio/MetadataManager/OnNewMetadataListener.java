/*
 * Receives each piece of stream metadata, such as a header or an in-stream title.
 */
package de.jalneto.droidio.MetadataManager;

import de.jalneto.droidio.MetadataAttribute;

public interface OnNewMetadataListener {
    void onNewMetadata(MetadataAttribute attr);
}
