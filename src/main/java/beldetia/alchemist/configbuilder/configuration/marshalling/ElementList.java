package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

/**
 * Castor-style container that holds Element entries in insertion order inside a synchronized
 * Vector and marshals itself to XML and back.
 */
public class ElementList implements Serializable {
    private Vector<Element> _elementList;

    public ElementList() {
        super();
        _elementList = new Vector<Element>();
    }

    /**
     * 
     * @param vElement the value to remove
     * @return true if removed
     */
    public boolean removeElement(Element vElement) {
        // Removes only the first entry equal to vElement and returns false if none matches; a null
        // argument matches a null entry.
        return _elementList.remove(vElement);
    }

    /**
     * 
     * @param index the element index
     * @return the removed element
     */
    public Element removeElementAt(int index) {
        // Shifts later entries down by one, so indexes taken before this call are stale for every
        // position after it.
        Object obj = _elementList.remove(index);
        return (Element) obj;
    }

    /**
     * 
     * @param index the element index
     * @param vElement the value to set 
     * @throws IndexOutOfBoundsException
     */
    public void setElement(final int index, final Element vElement)
		throws IndexOutOfBoundsException {

        // Checked here, not left to Vector, so the message shows the valid range; on an empty list
        // that range prints as [0..-1].
        if (index >= 0 && index < _elementList.size()) {
        	_elementList.set(index, vElement);
        } else {
            throw new IndexOutOfBoundsException("setElement: "
                    + "Index value '" + index 
                    + "' not in range [0.." 
                    + (_elementList.size() - 1) + "]");
        }
    }

    /**
     * 
     * @param vElementArray thel values to set to
     */
    public void setElement(final Element[] vElementArray) {
        // The old contents are dropped before copying, so a null array throws only after the list
        // has already been emptied.
        _elementList.clear();

        for (int i = 0; i < vElementArray.length; i++) {
        	_elementList.add(vElementArray[i]);
        }
    }

    /**
     * Method addElement. Appends the element to the end of the collection.
     * 
     * @param vElement
     * @throws IndexOutOfBoundsException
     */
    public void addElement(Element vElement) throws IndexOutOfBoundsException {
    	// Appends even when vElement is null or already present; duplicates and nulls are kept.
    	_elementList.addElement(vElement);    	
    }

    /**
     * Method addElement.
     * 
     * @param index
     * @param vElement
     * @throws IndexOutOfBoundsException if index is negative or greater than
     * the current size
     */
    public void addElement(final int index, final Element vElement) 
		throws IndexOutOfBoundsException {
    	// An index equal to the current size appends; anything past it or negative throws from
    	// Vector.
    	_elementList.add(index, vElement);
    }
    
    public Enumeration<? extends Element> enumerateElement() {
        // The Vector enumeration is not fail-fast, so changes made while iterating can skip or
        // repeat entries.
        return _elementList.elements();
    }

    /**
     * Method getElement.
     * 
     * @param index
     * @return the value of the Element at the given index
     * @throws IndexOutOfBoundsException if index is negative or not less than
     * the current size
     */
    public Element getElement(final int index) 
		throws IndexOutOfBoundsException {
        // Same explicit range check as setElement, giving a message with the range instead of
        // Vector's own one.
        if (index >= 0 && index < _elementList.size()) {
            return _elementList.get(index);
        } else {
            throw new IndexOutOfBoundsException("getElement: "
                    + "Index value '" + index + "' not in range [0.." 
                    + (_elementList.size() - 1) + "]");
        }
    }

    /**
     * Method getElement.Returns the contents of the collection in an Array.
     * <p>
     * Note: Just in case the collection contents are changing in another thread
     * we pass a 0-length Array of the correct type into the API call. This way
     * we <i>know</i> that the Array returned is of exactly the correct length.
     * 
     * @return Returns a copy of the current array
     */
    public Element[] getElement() {
        // A zero-length typed array makes toArray allocate one of exactly the current size, so the
        // result never carries trailing null slots.
        Element[] array = new Element[0];
        return _elementList.toArray(array);
    }

    /**
     * Method getElementCount.
     * 
     * @return the size of this collection
     */
    public int getElementCount() {
        return _elementList.size();
    }


    public void marshal(final Writer out)
    throws MarshalException, ValidationException {
        // Castor maps this object through reflection or a mapping, so renaming accessors can
        // change the XML produced.
        Marshaller.marshal(this, out);
    }

    public void marshal(final ContentHandler handler)
    throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    public void removeAllElement() {
        _elementList.clear();
    }

    public static ElementList unmarshal(final Reader reader)
    throws MarshalException, ValidationException {
        // Any XML that cannot be bound to ElementList surfaces here as a MarshalException, not a
        // null result.
        return (ElementList) Unmarshaller.unmarshal(ElementList.class, reader);
    }

    public void validate() throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

	/**
	 * Reports a validation failure as false and discards the exception with its reason.
	 */
	public boolean isValid() {
    	try {
    		validate();
    	} catch (ValidationException vex) {
    		return false;
    	}
    	
    	return true;
	}
}
