package beldetia.marvin.common;

import java.util.EventListener;

/**
 * Listener registered on a Marvin panel ({@code MolPanel.addPasteListener}) to be told about documents
 * pasted into it.
 */
public interface MDocPasteListener extends EventListener {
}
