/*
 * Builds the property descriptors shared by Marvin pane bean infos, for subclasses such as
 * MViewPaneBeanInfo to reuse. Its one method takes the bean class to describe and a vector owned
 * by the caller, and appends a fixed, ordered list of descriptors to it. Each descriptor gets a
 * display name, a short description and, for some properties, a dedicated property editor. Nothing
 * is kept in the object between calls; the caller turns the vector into the final array.
 */
package beldetia.marvin.beans;

import beldetia.marvin.beans.editors.ChiralitySupportEditor;
import beldetia.marvin.beans.editors.ColorSchemeEditor;
import beldetia.marvin.beans.editors.DownWedgeEditor;
import beldetia.marvin.beans.editors.ImplicitHEditor;
import beldetia.marvin.beans.editors.MolFormatEditor;
import beldetia.marvin.beans.editors.RenderingEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Vector;

/**
* Defines the set of Marvin bean properties that appear in the 
* bean properties control panel of the development environment.
* 
* MarvinPaneBeanInfo is the super class of Marvin pane BeanInfo classes
* such as <tt>MViewPaneBeanInfo</tt>.
*/
public class MarvinPaneBeanInfo extends SimpleBeanInfo {
	/**
	 * The method appends to v instead of returning a list, so a subclass can add its own
	 * descriptors after these in the same vector. An IntrospectionException goes to the caller,
	 * and any descriptors appended before the failure stay in v.
	 */
	protected void getPropertyDescriptors(Class<?> self , Vector<PropertyDescriptor> v)	throws IntrospectionException {
		PropertyDescriptor pd;
		
		// Each name needs matching accessors on self, here getParams and setParams. Without them
		// the constructor throws before the descriptor reaches the vector.
		v.addElement(pd = new PropertyDescriptor("params", self));
		pd.setDisplayName("Parameters");
		pd.setShortDescription("Parameters");

		v.addElement(pd = new PropertyDescriptor("saveIniEnabled", self));
		pd.setDisplayName("Initialization file");
		pd.setShortDescription("Automatically save/load preferences");
		
		// The display name and short description only change what the builder tool shows. The
		// accessors are still bound by the first argument, here background.
		v.addElement(pd = new PropertyDescriptor("background", self));
		pd.setDisplayName("Background color");
		pd.setShortDescription("Background color");
		
		v.addElement(pd = new PropertyDescriptor("molbg", self));
		pd.setDisplayName("Molecule background color");
		pd.setShortDescription("Molecule background color");
		
		v.addElement(pd = new PropertyDescriptor("atomsize", self));
		pd.setDisplayName("Atom size");
		pd.setShortDescription("Atom size");
		
		v.addElement(pd = new PropertyDescriptor("colorScheme", self));
		pd.setDisplayName("Color scheme");
		pd.setShortDescription("Color scheme");
		// The tool edits colorScheme through ColorSchemeEditor instead of the editor it would
		// choose from the property type.
		pd.setPropertyEditorClass(ColorSchemeEditor.class);
		
		v.addElement(pd = new PropertyDescriptor("labels", self));
		pd.setDisplayName("Labels");
		pd.setShortDescription("Display atom labels");
		
		v.addElement(pd = new PropertyDescriptor("rendering", self));
		pd.setDisplayName("Rendering");
		pd.setShortDescription("Rendering style");
		pd.setPropertyEditorClass(RenderingEditor.class);
		
		v.addElement(pd = new PropertyDescriptor("stickThickness", self));
		pd.setDisplayName("Stick thickness");
		pd.setShortDescription("Diameter of the 3D sticks, in Angstroms");

		v.addElement(pd = new PropertyDescriptor("ballRadius", self));
		pd.setDisplayName("Ball radius");
		pd.setShortDescription("Ball radius in units of covalent radius");
			
		v.addElement(pd = new PropertyDescriptor("implicitH", self));
		pd.setDisplayName("Implicit H labels");
		pd.setShortDescription("How to display implicit H labels");
		// implicitH gets its own editor class, as do colorScheme, rendering, chiralitySupport,
		// format and downWedge. The other properties here use the tool's default editor for their
		// type.
		pd.setPropertyEditorClass(ImplicitHEditor.class);
		
		v.addElement(pd = new PropertyDescriptor("explicitH", self));
		pd.setDisplayName("Explicit H atoms");
		pd.setShortDescription("How to display explicit H labels");
		
		v.addElement(pd = new PropertyDescriptor("chiralitySupport", self));
		pd.setDisplayName("Chirality support");
		pd.setShortDescription("When to chirality (R/S)");
		pd.setPropertyEditorClass(ChiralitySupportEditor.class);
		
		v.addElement(pd = new PropertyDescriptor("ezVisible", self));
		pd.setDisplayName("E/Z labels");
		pd.setShortDescription("Show E/Z labels?");
		
		// The descriptor puts no limit on the value; the bit meaning reaches the user only through
		// this short description.
		v.addElement(pd = new PropertyDescriptor("invisibleSets", self));
		pd.setDisplayName("Invisible atom sets");
		pd.setShortDescription("Set n is hidden if the n-th bit is 1");

        v.addElement(pd = new PropertyDescriptor("format", self));
        pd.setDisplayName("Mol. file format");
        pd.setShortDescription("Default format for File/Save");
		pd.setPropertyEditorClass(MolFormatEditor.class);

		v.addElement(pd = new PropertyDescriptor("downWedge", self));
        pd.setDisplayName("Down wedge");
		pd.setShortDescription("Down wedge bond orientation");
		pd.setPropertyEditorClass(DownWedgeEditor.class);

        v.addElement(pd = new PropertyDescriptor("atomNumberingType", self));
        pd.setDisplayName("Atom numbering");
        pd.setShortDescription("Sets atom numbering");

        v.addElement(pd = new PropertyDescriptor("atomMappingVisible", self));
        pd.setDisplayName("Atom mapping");
        pd.setShortDescription("Display atom mapping");
        
        v.addElement(pd = new PropertyDescriptor("grinvVisible", self));
        pd.setDisplayName("Graph invariants");
        pd.setShortDescription("Display Graph invariants");

		// This is the last shared descriptor, so properties a subclass appends afterwards follow
		// popupMenusEnabled in the vector.
		v.addElement(pd = new PropertyDescriptor("popupMenusEnabled", self));
		pd.setDisplayName("Popup menus");
		pd.setShortDescription("Enable popup menus");
	}
}
