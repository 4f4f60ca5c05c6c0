/*
 * Connects a component to AWT drag and drop on behalf of a DnDHandler. The constructor registers
 * itself with the handler and, as the DRAG and DROP bits of the flags dictate, installs a drag
 * gesture recognizer and a drop target on the component. Of the listener callbacks, gesture
 * recognition, drag over a target, drop and drag end are forwarded to the handler, while the rest
 * only log. The AWT source and target objects are transient and rebuilt from the flags after
 * deserialization.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.HourglassHandler;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.StringTokenizer;

public class DnD implements Serializable,DragGestureListener,DragSourceListener,DropTargetListener {

  private static final long serialVersionUID = -5098079184957405432L;
  /**
   *  dnd flag for exporting data
   */
  public static final int DRAG = 1;
  /**
   *  dnd flag for importing data
   */
  public static final int DROP = 2;
  
  private Component theComponent;
  private HourglassHandler theHourglass;
  private MolPanel theMolPanel;
  /**
   * Bit set of DRAG and DROP; 3 enables both.
   */
  private int dndFlags;
  private String dragOptString;
  private int debugLevel;
  private DnDHandler dndModule;
  private transient DropTarget dropTarget;
  private transient DragSource dragSource;

  
  /**
   * The handler receives this object before any listener is installed. The drag option string is
   * kept only when DRAG is set, and debugLevel is assigned last.
   */
  public DnD(DnDHandler dndModule_,Component theComponent_,HourglassHandler theHourglass_,MolPanel theMolPanel_,int dndFlags_,String dragOptString_,int debugLevel_) {
    theComponent=null;
    theHourglass=null;
    theMolPanel=null;
    dndFlags=0;
    dragOptString=null;
    debugLevel=0;
    dndModule=null;
    
    dndModule=dndModule_;
    dndModule.setDnD(this);
    
    theComponent=theComponent_;
    theHourglass=theHourglass_;
    theMolPanel=theMolPanel_;
    dndFlags=dndFlags_;
    if ((dndFlags&DnD.DRAG)!=0) {
      dragOptString=dragOptString_;
      initDrag();
    }
    if ((dndFlags&DnD.DROP)!=0) {
      initDrop();
    }
    debugLevel=debugLevel_;
  }
  
  public Component getComponent() {
    return(theComponent);
  }
  
  public HourglassHandler getHourglass() {
    return(theHourglass);
  }

  public MolPanel getMolPanel() {
    return(theMolPanel);
  }

  public DragSource getDragSource() {
    return(dragSource);
  }
  
  public int getDebug() {
    return(debugLevel);
  }

  public void setDebug(int debug) {
    debugLevel=debug;
  }

  public void log(String s) {
    if (debugLevel>0) {
      // Prints only when debugLevel is positive, prefixed with the handler's class.
      System.err.println("dnd."+dndModule.getClass()+": "+s);
    }
  }

  public void dragGestureRecognized(DragGestureEvent ev) {
    dndModule.dragGestureRecognized(ev);
    log("[Source] dragGestureRecognized");
  }

  public void dragEnter(DragSourceDragEvent ev) {
    log("[Source] dragEnter");
  }

  public void dragEnter(DropTargetDragEvent ev) {
    log("[Target] dragEnter");
    // Any drag entering the component is accepted for copy or move before the handler sees it in
    // dragOver.
    ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
  }

  public void dragOver(DragSourceDragEvent ev) {
    log("[Source] dragOver");
  }

  public void dragOver(DropTargetDragEvent ev) {
    dndModule.dragOver(ev);
    log("[Target] dragOver");
  }

  public void dragExit(DragSourceEvent ev) {
    log("[Source] dragExit");
  }

  public void dragExit(DropTargetEvent ev) {
    log("[Target] dragExit");
  }

  public void dragDropEnd(DragSourceDropEvent ev) {
    dndModule.dragDropEnd(ev);
  }

  public void drop(DropTargetDropEvent ev) {
    dndModule.drop(ev);
  }

  public void dropActionChanged(DragSourceDragEvent ev) {
    log("[Source] dragActionChanged");
  }

  public void dropActionChanged(DropTargetDragEvent ev) {
    log("[Target] dropActionChanged");
  }

  private void initDrag() {
    StringTokenizer st;
    StringBuilder sb;
    String s;
    int opts;
    
    opts=0;
    sb=new StringBuilder();
    // Whitespace is removed first, so "ACTION_COPY | ACTION_MOVE" becomes
    // "ACTION_COPY|ACTION_MOVE" and is split on "|". That yields ACTION_COPY or ACTION_MOVE, which
    // equals ACTION_COPY_OR_MOVE. Unknown tokens are ignored, and an empty string leaves opts at
    // 0.
    for (st=new StringTokenizer(dragOptString," \t\n\r");st.hasMoreTokens();) {
      sb.append(st.nextToken());
    }
    for (st=new StringTokenizer(sb.toString(),"|");st.hasMoreTokens();) {
      s=st.nextToken();
      if ("ACTION_COPY".equals(s)) {
        opts|=DnDConstants.ACTION_COPY;
      } else if ("ACTION_MOVE".equals(s)) {
        opts|=DnDConstants.ACTION_MOVE;
      } 
    }
    dragSource=new DragSource();
    // This object is registered only as the gesture listener, and the recognizer is not stored.
    dragSource.createDefaultDragGestureRecognizer(theComponent,opts,this);
  }

  private void initDrop() {
    dropTarget=new DropTarget(theComponent,this);
    theComponent.setDropTarget(dropTarget);
  }

  private void readObject(ObjectInputStream in) throws ClassNotFoundException,IOException {
    // The default fields are restored first, because the flags, the component and the option
    // string they carry are needed to recreate the transient drag source and drop target.
    in.defaultReadObject();
    if ((dndFlags&DnD.DRAG)!=0) {
      initDrag();
    }
    if ((dndFlags&DnD.DROP)!=0) {
      initDrop();
    }
  }
  
}
