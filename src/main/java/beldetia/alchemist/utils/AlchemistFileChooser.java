/*
 * Extends the standard file chooser in three ways. The new-folder button is enabled only for
 * directories that can be written to, and a typed file name survives a change of file filter. In
 * save dialogs with the XML filter, the returned file gets an .xml extension. Every constructor
 * calls initialize after the superclass has built the chooser's components, which lets the
 * component search find the new-folder button. Helper methods add, remove and look up choosable
 * filters in bulk.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.utils.filefilters.XMLFileFilter;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicFileChooserUI;

public class AlchemistFileChooser extends JFileChooser {

	private static final long serialVersionUID = -6086509067396340514L;

	/**
	 * Walks the component tree depth first and returns the first button whose icon is the very
	 * object the look and feel registers as its new-folder icon, or null if none matches.
	 */
	private static JButton getNewFolderButton(final Container c) {
    final Component[] components= c.getComponents();
    for(int i= 0;i<components.length;i++) {
      if(components[i] instanceof JButton){
        final JButton button= (JButton)components[i];
        final Icon icon= button.getIcon();
        if(icon!=null){
          if(icon==UIManager.getIcon("FileChooser.newFolderIcon")){
            return button;
          }
        }
      }else if(components[i] instanceof Container){
        final JButton button= getNewFolderButton((Container)components[i]);
        if(button!=null) return button;
      }
    }
    return null;
  }

  public AlchemistFileChooser() {
    initialize();
  }

  public AlchemistFileChooser(final File currentDirectory,final FileSystemView fsv) {
    super(currentDirectory,fsv);
    initialize();
  }

  public AlchemistFileChooser(final File currentDirectory) {
    super(currentDirectory);
    initialize();
  }

  public AlchemistFileChooser(final FileSystemView fsv) {
    super(fsv);
    initialize();
  }

  public AlchemistFileChooser(final String currentDirectoryPath,final FileSystemView fsv) {
    super(currentDirectoryPath,fsv);
    initialize();
  }

  public AlchemistFileChooser(final String currentDirectoryPath) {
    super(currentDirectoryPath);
    initialize();
  }

  private void initialize()
  {
    final JButton newFolderButton = getNewFolderButton(this);
    if(newFolderButton!=null){
      // Re-checks write access each time the shown directory changes; events whose new value is
      // not a File leave the button as it is.
      addPropertyChangeListener(JFileChooser.DIRECTORY_CHANGED_PROPERTY,new PropertyChangeListener(){
    	@Override
        public void propertyChange(final PropertyChangeEvent evt){
          if((evt.getNewValue() instanceof File)){
            newFolderButton.setEnabled(testWriteAccess((File)evt.getNewValue()));
          }
        }
      });
      // Sets the state for the starting directory, since no change event has fired yet.
      newFolderButton.setEnabled(testWriteAccess(getCurrentDirectory()));
    }
  }

  /**
   * When canWrite says false, a second check tries to create a temporary file in the directory; if
   * that succeeds, the result comes from the temp file's canWrite and the file is deleted. Any
   * failure, such as an IOException from createTempFile, leaves the result false.
   */
  private boolean testWriteAccess(final File dir)
  {
    boolean result= dir.canWrite();
    if(!dir.canWrite()){
      File f= null;
      try{
        f= File.createTempFile("tmp",".tmp",dir);
        result= f.canWrite();
      }catch(final Exception e){
      }finally { 
          try{
              if(f!=null) f.delete();
            }catch(final Exception e){}
      } 
    }
    return result;
  }

  @Override
  public void setFileFilter(final FileFilter filter){
    super.setFileFilter(filter);
    // Only the basic UI exposes the typed name, so other UIs get the plain superclass behaviour.
    if(!(getUI() instanceof BasicFileChooserUI)) return;
    final BasicFileChooserUI fileChooserUI= (BasicFileChooserUI)getUI();
    final String rawFileName= fileChooserUI.getFileName();
    final String fileName= rawFileName==null ? null : rawFileName.trim();
    // Blank or whitespace-only names need no restoring.
    if(fileName==null || fileName.length()==0) return;
    // Restore the typed file name if the filter change cleared it
    EventQueue.invokeLater(new Thread(){
      
      @Override
      public void run(){
        // Runs after the events queued by the filter change; the name is put back only if the
        // field ended up empty, so a name the UI set itself is kept. The Thread object serves only
        // as a Runnable and is never started.
        String currentFileName= fileChooserUI.getFileName();
        if(currentFileName==null || currentFileName.length()==0){
          fileChooserUI.setFileName(fileName);
        }
      }
    });
  }

  public boolean clearChoosableFileFilters(){
    boolean succ= true;
    final FileFilter[] filters= getChoosableFileFilters();
    for(int i= 0;i<filters.length;i++){
      // Once a removal returns false, && short-circuits, so the remaining filters are not removed
      // and false is returned.
      succ= succ && removeChoosableFileFilter(filters[i]);
    }
    return succ;
  }

  public void addFileFilters(final FileFilter[] filterArray){
    for(int i= 0;i<filterArray.length;i++){
      addChoosableFileFilter(filterArray[i]);
    }
  }

  public boolean hasFileFilter(final FileFilter filter){
    final FileFilter[] filters= getChoosableFileFilters();
    for(int i= 0;i<filters.length;i++){
      // Compares with equals, so the result depends on how each filter class defines equality.
      if(filters[i].equals(filter))return true;
    }
    return false;
  }

  @Override
  public File getSelectedFile() {
    File file=super.getSelectedFile();
    // Only save dialogs whose current filter is an XMLFileFilter get an extension added; every
    // other case returns the superclass file unchanged.
    if (getDialogType()==SAVE_DIALOG && super.getSelectedFile() != null){
        String fileName=super.getSelectedFile().getAbsolutePath();
        FileFilter filter=getFileFilter();
        
        if(filter instanceof XMLFileFilter){
            // Example: "data" has no dot and becomes "data.xml"; "data.txt" has extension ".txt",
            // which does not end with "xml", so it becomes "data.txt.xml"; "data.xml" is kept. The
            // check is case-sensitive, so "data.XML" becomes "data.XML.xml". The new File is built
            // from the absolute path, so the result is absolute.
            int dotIndex=file.getName().lastIndexOf("."); 	
           if (dotIndex==-1){
               	file=new File(fileName+".xml");
           }
           else{
               String ext=file.getName().substring(dotIndex);
                if (ext.endsWith("xml")) { 
                } else {
                   	file=new File(fileName+".xml");
                }
           }
        }
    }
    return file;
  }
  
  public void clear(){
  }

  public int showDialog(java.awt.Component parent,String approveButtonText) throws HeadlessException {      
      // Announces the current selection, already passed through the extension logic above, to
      // property listeners before the dialog opens.
      firePropertyChange("SelectedFileChangedProperty",null,getSelectedFile());
      return super.showDialog(parent, approveButtonText);
  }
}
