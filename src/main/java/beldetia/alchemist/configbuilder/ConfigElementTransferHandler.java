package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Implementation of the {@link javax.swing.TransferHandler}
 * for the config builder
 * 
 */
public class ConfigElementTransferHandler extends TransferHandler {

	/**
	 * Serial identifier
	 */
	private static final long serialVersionUID = 9146587976990656436L;

	/**
	 * Point of transfer
	 */
	private final JList source;

	/**
	 * Point of arrival
	 */
	private final JList destination;

	/**
	 * The main panel
	 */
	private final ConfigBuilderPanel configBuilderPanel;
	
	/**
	 * Constructor
	 * 
	 * @param source Component where the transfer begins
	 * @param destination Component where the transferred item ends
	 * @param configBuilderPanel The main panel
	 */
	public ConfigElementTransferHandler(
			JList source, 
			JList destination, 
			ConfigBuilderPanel configBuilderPanel) {
		
		this.source = source;
		this.destination = destination;
		this.configBuilderPanel = configBuilderPanel;
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
	 */
	public boolean canImport( JComponent comp, DataFlavor[] transferFlavors ) {
		
		// Only the destination list accepts drops, and only of config element data.
		if ( comp.equals( destination ) ) {
			
			for ( int i = 0; i < transferFlavors.length; i++ ) {
				
				if ( transferFlavors[i].isMimeTypeEqual(ConfigElement.FLAVOR) ) {
					
					return true;
					
				}
				
			}
			
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
	 */
	protected Transferable createTransferable( JComponent c ) {
		
		// Only drags from the source list produce data; the selected value must itself be a
		// ConfigElement, since it is used as the Transferable.
		return c.equals(source) 
					? (ConfigElement) ((JList) c).getSelectedValue() 
					: null;
					
	}

	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
	 */
	public int getSourceActions( JComponent c ) {
		
		// Elements are copied, never moved, out of the source list.
		return c.equals(source) ? TransferHandler.COPY : TransferHandler.NONE;
		
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.TransferHandler#importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)
	 */
	public boolean importData(JComponent comp, Transferable t) {
		
		if (comp.equals(destination)) {

			try {

				// A failure to read the transfer data is swallowed, and the drop is still reported
				// as done.
				configBuilderPanel.addElement((ConfigElement)t.getTransferData(ConfigElement.FLAVOR));
				
			} catch (UnsupportedFlavorException e) {
				
				//TODO should be logged
				
			} catch (IOException e) {

				//TODO should be logged
				
			}
			return true;
		}
		return false;
	}
	
}
