/*
 * Looks up the ORB's stream descriptor for each class name given on the command line and prints
 * one block per class: its name, repository ID, serialVersionUID and RMI hash code in hex, and
 * flags for what kind of type it is.
 */
import com.ibm.rmi.io.ObjectStreamClass;

/**
 * Prints the RMI-IIOP descriptor of each class named on the command line.
 */
public class Describe
{
    public static void main(String[] args) throws ClassNotFoundException
    {
        for (String name : args)
        {
            // An unknown name throws ClassNotFoundException out of main, so no later name is
            // printed.
            ObjectStreamClass osc = ObjectStreamClass.lookup(Class.forName(name));
            System.out.println(osc.getName());
            System.out.println("  repository ID:      " + osc.getRepositoryId(false, (short) 0x1800, (short) 0));
            // Long.toHexString drops leading zeros and prints a negative value as its two's
            // complement digits.
            System.out.println("  serialVersionUID:   " + Long.toHexString(osc.getSerialVersionUID(false)));
            System.out.println("  RMI hash code:      " + Long.toHexString(osc.getRMIHashCode(false)));
            System.out.println("  value type:         " + osc.isValueType(null));
            System.out.println("  remote interface:   " + osc.isRemoteInterface());
            System.out.println("  abstract interface: " + osc.isAbstractInterface(null));
            System.out.println("  any:                " + osc.isAny());
            System.out.println("  IDL entity:         " + osc.isIDLEntity());
            System.out.println("  custom marshaled:   " + osc.isCustomIDL());
        }
    }
}
