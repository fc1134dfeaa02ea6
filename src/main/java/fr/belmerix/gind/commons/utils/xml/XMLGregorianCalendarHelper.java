/*
 * Lazily builds one shared holder of a DatatypeFactory and uses that factory to turn the current
 * date and time into an XMLGregorianCalendar.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianCalendarHelper {

	private static XMLGregorianCalendarHelper INSTANCE = null;

	private final DatatypeFactory factory;

	private XMLGregorianCalendarHelper() throws DatatypeConfigurationException {
		this.factory = DatatypeFactory.newInstance();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; if the factory cannot
	 * be created, the exception propagates and INSTANCE stays null, so the next call tries again.
	 */
	public static synchronized XMLGregorianCalendarHelper getInstance() throws DatatypeConfigurationException {
		if (INSTANCE == null) {
			INSTANCE = new XMLGregorianCalendarHelper();
		}
		return INSTANCE;
	}

	public XMLGregorianCalendar getNewCalendar() {
		// new GregorianCalendar() takes the current instant in the default time zone.
		return this.factory.newXMLGregorianCalendar(new GregorianCalendar());
	}
}
