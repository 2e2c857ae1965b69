package com.selnolia.jload.load;

import java.util.ArrayList;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserMaker extends DefaultHandler {
	/**
	 * Any parse failure, including an unknown element, prints the message and exits the process.
	 */
	public UserMaker(String filename) {
		try {
			XMLReader parser = new SAXParser();
			// don't resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// document handler
			parser.setContentHandler(this);
			// send the file to the parser
			parser.parse(filename);
		} catch(Exception e) {
			System.out.println( e.getMessage() );
			System.exit(1);
		}
	}

	// used to bypass parsing during testing
	public UserMaker(int n) {
		for (int i = 0; i < n; ++i) {
			User u = new User("user" + i, "pw" + i);
			users.add(u);
		}
	}

	public ArrayList getUsers() { return users; } // of type User

	/**
	 * Only <users> and <user> are accepted. A missing login or password attribute gives null for
	 * that field.
	 */
	public void startElement(String namespaceURI, String localName, // localName is the tag without angle brackets
		String qName, Attributes atts) throws SAXException {
		// qName (prefix:localname) is not checked; only localName is used.

		if(localName.equals("users")) {
			// root element, nothing to do
		}
		else if(localName.equals("user")) {
			String login = atts.getValue( "login" );
			String password = atts.getValue( "password" );
			User u = new User(login, password);
			users.add(u);
		}
		else { throw new SAXException("Unknown start element: " + localName); }
	}

	/**
	 * Field initializers run before any constructor body, so users exists even though it is
	 * declared below the constructors.
	 */
	private ArrayList users = new ArrayList();

	// put the XML file name in 'String fileName = ...;' and
	// compile, run the example from command line.
	public static void main( String args[] )
	{
		// XML file to parse
		String fileName = "users.xml";
		System.out.println( "Parsing XML File: " + fileName + "\n\n" );

		// parse the file
		new UserMaker(fileName);
	}
} // class
