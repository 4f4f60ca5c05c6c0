/*
 * Describes MViewPane's bean properties and icons for a visual builder tool.
 * getPropertyDescriptors lets the base class append the shared pane properties to one vector,
 * appends the view-specific ones after them, and copies the vector into an array. getIcon chooses
 * an image resource by icon kind.
 */
package beldetia.marvin.beans;

import beldetia.marvin.beans.editors.EditabilityEditor;
import beldetia.marvin.beans.editors.NavmodeEditor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.Vector;

public class MViewPaneBeanInfo extends MarvinPaneBeanInfo {
	
    public PropertyDescriptor[] getPropertyDescriptors() {
		Vector<PropertyDescriptor> v = new Vector<PropertyDescriptor>();
		try {
			PropertyDescriptor pd;
			Class<?> self = null;
			try {
				// The class is looked up by name, and each PropertyDescriptor below inspects that
				// Class object for its accessor methods.
				self = Class.forName("beldetia.marvin.beans.MViewPane");
			} catch (ClassNotFoundException e) {
			}
			
		    // The base pane properties go in first, so they come before the view properties in the
		    // result. If one of them throws, every view property below is skipped.
		    super.getPropertyDescriptors(self, v);
			
			// This constructor finds accessors by capitalizing the name, here getNavmode or
			// isNavmode and setNavmode, and throws IntrospectionException if they are absent. The
			// constructor runs before addElement, so a failing property is never added to the
			// vector.
			v.addElement(pd = new PropertyDescriptor("navmode", self));
			pd.setDisplayName("Navigation mode");
			pd.setShortDescription("What to do at mouse drag");
			// The builder tool uses NavmodeEditor for this property instead of the editor it would
			// pick from the property type.
			pd.setPropertyEditorClass(NavmodeEditor.class);

			v.addElement(pd = new PropertyDescriptor("editable", self));
			pd.setDisplayName("Editable");
			pd.setShortDescription("Molecules can be edited");
			pd.setPropertyEditorClass(EditabilityEditor.class);

			v.addElement(pd = new PropertyDescriptor("selectable", self));
			pd.setDisplayName("Selectable");
			pd.setShortDescription("Click selects a molecule");

			v.addElement(pd = new PropertyDescriptor("selectedIndex", self));
			pd.setDisplayName("Selected cell");
			pd.setShortDescription("Index of selected cell");

			v.addElement(pd = new PropertyDescriptor("borderWidth", self));
			pd.setDisplayName("Border width");
			pd.setShortDescription("Width of the border between cells");

			v.addElement(pd = new PropertyDescriptor("tabScale", self));
			pd.setDisplayName("Magnification in table.");
			pd.setShortDescription("A uniform magnification in the table or -1");

            v.addElement(pd = new PropertyDescriptor("autoTabScale", self));
			pd.setDisplayName("Automatic scaling.");
			pd.setShortDescription("The uniform scale changes automatically with the component size");

			v.addElement(pd = new PropertyDescriptor("animFPS", self));
			pd.setDisplayName("Animation frame rate");
			pd.setShortDescription("Number of frames per second");

			v.addElement(pd = new PropertyDescriptor("animDelay", self));
			pd.setDisplayName("Animation repeat delay");
			pd.setShortDescription("Number of frames per second");

			v.addElement(pd = new PropertyDescriptor("animSync", self));
			pd.setDisplayName("Animation synchronization");
			pd.setShortDescription("Animation synchronization");

			v.addElement(pd = new PropertyDescriptor("debug", self));
			pd.setDisplayName("Debug");
			pd.setShortDescription("Print debugging messages");

			v.addElement(pd = new PropertyDescriptor("valenceErrorVisibleInView", self));
			pd.setDisplayName("Valence errors visible in MarvinView");
			pd.setShortDescription("Underline valence errors in MarvinView");
		} catch (IntrospectionException e) {
			// The error is only printed, and the descriptors added before the failing one are
			// still returned.
			System.out.println("Introspection error " + e.getMessage());
		}
		
		if (v.size() > 0) {
			PropertyDescriptor[] pds = new PropertyDescriptor[v.size()];
			v.copyInto(pds);
			return pds;
		}
		// An empty vector gives null, which under the BeanInfo contract tells the tool to fall
		// back on automatic introspection.
		return null;
	}
	
	public Image getIcon(int iconKind) {
		String s = null;
		switch (iconKind) {
		case ICON_COLOR_16x16:
			s = "mview16.gif";
			break;
		case ICON_COLOR_32x32:
			s = "mview32.gif";
			break;
		// Monochrome and any other icon kinds get no icon.
		default:
			return null;
		}
		// SimpleBeanInfo.loadImage resolves the name as a resource relative to this class.
		return loadImage(s);
	}
	
}
