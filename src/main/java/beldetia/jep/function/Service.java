/*
 * Exposes a service described by a ServiceDescriptor as an expression function with a variable
 * number of arguments. run collects the arguments in call order and supplies the molecule from the
 * "mol" callback when only a leading Molecule argument is missing. It then checks the count
 * against the descriptor, calls the descriptor's handler and pushes its result.
 */
package beldetia.jep.function;

import beldetia.jep.ChemFunction;
import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

/**
 *  Native function to call a service.
 */
public class Service extends ChemFunction {

    private transient ServiceDescriptor descriptor;

    public Service(ServiceDescriptor descriptor) {
        super(-1);
        this.descriptor = descriptor;
    }



    @Override
    @SuppressWarnings("unchecked")
	public void run(Stack stack) throws ParseException {
        // Popping yields the last argument first, so the list is reversed to restore call order.
        ArrayList<Object> list = new ArrayList<Object>(curNumberOfParameters);
        for (int i = 0; i < curNumberOfParameters; i++) {
            list.add(stack.pop());
        }
        Collections.reverse(list);
        ServiceHandler<ServiceDescriptor> handler = (ServiceHandler<ServiceDescriptor>) descriptor.getServiceHandler();
        // the leading molecule argument may be omitted; it is then taken from the callback
        if (descriptor.getArgumentCount() > 0 && descriptor.getArgumentCount() == list.size() + 1 && descriptor.getArgument(0).getType().equals(Molecule.class)) {
            Molecule mol = (Molecule) callback("mol", null);
            // A missing callback molecule ends the call here.
            if (mol == null) {
                throw new ParseException("No input molecule.");
            }
            list.add(0, mol);
        }
        // Checked after the optional insertion, so both too few and too many arguments fail here.
        if (descriptor.getArgumentCount() != list.size()) {
            throw new ParseException("Wrong number of arguments! Required arguments: " + descriptor.getArguments());
        }
        Object result = null;
        try {
            result = handler.callService(descriptor, list.toArray());
            stack.push(result);
        } catch (ServiceException e) {
            throw new ParseException(e);
        }
    }
}
