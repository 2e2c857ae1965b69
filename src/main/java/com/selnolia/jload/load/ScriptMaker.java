/*
 * Parses an XML load script with SAX during construction and builds the list of top-level Task
 * objects that clients run. One stack tracks open element names, both to check that each end tag
 * matches and to choose which element receives character data. A second stack holds open tasks, so
 * a nested task or constants block becomes a subtask of its parent. Parameters, variables and
 * constants are built in single fields between their start and end tags and attached to the task
 * on top of the stack. The summary getters recompute the per-task figures on each call.
 */
package com.selnolia.jload.load;

import java.util.ArrayList;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ScriptMaker extends DefaultHandler implements Script {

    private Stack taskstack = new Stack();
    private Stack stack = new Stack();
    private String scriptName;
    private ArrayList tasks = new ArrayList();
    private Parameter parameter;
    private Variable variable;
    private String leadingString;
    private String trailingString;
    private String varValueString;
    private long numHits = 0;
    private long totalDelay = 0;
    private long aveDelay = 0;
    private long maxDelay = 0;

    public ScriptMaker(String file) {
        try {
            // Parse the XML script file
            XMLReader parser = new SAXParser();
            // External general and parameter entities are not loaded while parsing.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(this);
            // Any parse error, including the SAXExceptions thrown by the handlers below, prints a
            // message and ends the process.
            parser.parse(file);
        }
        catch (Exception e) {
            System.out.println(e.toString() + ": " + e.getMessage());
            System.exit(1);
        }
    }

    public String getName() {
        return (scriptName);
    }
    
    public ArrayList getTasks() {
        return (tasks);
    }
    
    public void startElement(String nameSpaceURI, String localName, String rawName, Attributes attributes)
            throws SAXException {
        // Pushed before dispatch so characters() and endElement can see the current element.
        stack.push(localName);
        if (localName.equals("script")) {
            scriptName = attributes.getValue("name");
        }
        else if (localName.equals("task")) {
            Task task = new Task();
            task.setName(attributes.getValue("name"));
            task.setMethod(attributes.getValue("method"));
            String type = attributes.getValue("type");
            if (type != null) {
                task.setContentType(type);
            }
            String encoding = attributes.getValue("encoding");
            if (encoding != null) {
                task.setEncoding(encoding);
            }
            // Only pushed here; endElement decides whether it becomes top-level or a subtask.
            taskstack.push(task);
        }
        else if (localName.equals("request")) {
            // request and file must sit inside a task or constants block, since they change the
            // task on top of the stack.
            Task current = (Task) taskstack.peek();
            current.setPath(attributes.getValue("path"));
        }
        else if (localName.equals("parameter")) {
            // Held until the parameter end tag adds it to the enclosing task.
            parameter = new Parameter();
            parameter.setName(attributes.getValue("name"));
            parameter.setValue(attributes.getValue("value"));
        }
        else if (localName.equals("file")) {
            String file = attributes.getValue("name");
            if (file != null) {
                Task current = (Task) taskstack.peek();
                current.setFile(Settings.getFileDirectory() + file);
            }
        }
        else if (localName.equals("response")) {
            ;
        }
        else if (localName.equals("variable")) {
            variable = new Variable();
            variable.setName(attributes.getValue("name"));
        }
        else if (localName.equals("leading")) {
            // Reset so characters() can append text that may arrive in several chunks.
            leadingString = "";
        }
        else if (localName.equals("trailing")) {
            trailingString = "";
        }
        else if (localName.equals("constants")) {
            // A pseudo-task named CONST, the name Client and Browser.setConstants look for.
            Task task = new Task();
            task.setName("CONST");
            taskstack.push(task);
        }
        else if (localName.equals("constant")) {
            variable = new Variable();
            variable.setName(attributes.getValue("name"));
            varValueString = "";
        }
        else {
            // Any element not listed aborts the parse.
            throw new SAXException("Unknown start element: " + localName);
        }
    }

    /**
     * SAX may split one text node across several calls, hence the appending. Whitespace-only text
     * is allowed anywhere, such as between tags; other text outside leading, trailing and constant
     * is an error.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        String tmpstr = new String(ch, start, length);
        String ename = (String) stack.peek();
        if (ename.equals("leading")) {
            leadingString = leadingString + tmpstr;
        }
        else if (ename.equals("trailing")) {
            trailingString = trailingString + tmpstr;
        }
        else if (ename.equals("constant")) {
            varValueString = varValueString + tmpstr;
        }
        else if (tmpstr.trim().length() > 0) {
            throw new SAXException("Element: " + ename + " does not support a body");
        }
    }

    public void endElement(String nameSpaceURI, String localName, String rawName) throws SAXException {

        // The popped name must equal the closing tag; this comparison happens before any dispatch
        // below.
        if (!localName.equals(stack.pop())) {
            throw new SAXException("End tag mismatch, localName = " + localName + " current = " + stack.peek());
        }
        else if (localName.equals("script")) {
            ;
        }
        else if (localName.equals("task")) {
            Task current = (Task) taskstack.pop();
            // An empty task stack means no enclosing task, so this one is top-level.
            if (taskstack.empty() == true) {
                tasks.add(current);
            }
            else {
                Task parent = (Task) taskstack.peek();
                parent.addSubtask(current);
            }
        }
        else if (localName.equals("request") || localName.equals("file")) {
            ;
        }
        else if (localName.equals("parameter")) {
            Task current = (Task) taskstack.peek();
            current.addParameter(parameter);
        }
        else if (localName.equals("response")) {
            ;
        }
        else if (localName.equals("variable")) {
            Task current = (Task) taskstack.peek();
            current.addVariable(variable);
        }
        else if (localName.equals("leading")) {
            // Trimmed, so whitespace and line breaks around the text in the XML never reach the
            // variable.
            leadingString = leadingString.trim();
            variable.setLeading(leadingString);
        }
        else if (localName.equals("trailing")) {
            trailingString = trailingString.trim();
            variable.setTrailing(trailingString);
        }
        else if (localName.equals("constants")) {
            Task task = (Task) taskstack.pop();
            if (taskstack.empty() == true) {
                tasks.add(task);
            }
            else {
                Task parent = (Task) taskstack.peek();
                parent.addSubtask(task);
            }
        }
        else if (localName.equals("constant")) {
            // For example a constant body of 10 with spaces and line breaks around it stores just
            // 10 as the value.
            varValueString = varValueString.trim();
            variable.setValue(varValueString);
            Task current = (Task) taskstack.peek();
            current.addVariable(variable);
        }
        else {
            throw new SAXException("Unknown end element: " + localName);
        }
    }

    /**
     * Sums hits over top-level tasks only; subtasks' own hits are not added.
     */
    public long getNumHits() {
        long numHits = 0; /* default */
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.get(i);
            numHits = numHits + task.getNumHits();
        }
        return numHits;
    }

    public long getAveDelay() {
        long totalDelay = 0; /* default */
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.get(i);
            totalDelay = totalDelay + task.getAveDelay();
        }
        // Unweighted mean of per-task averages with integer division: averages 100 and 301 give
        // 200 whatever the hit counts. An empty task list divides by zero and throws
        // ArithmeticException.
        long aveDelay = totalDelay / tasks.size();
        return aveDelay;
    }

    public long getMaxDelay() {
        long maxDelay = 0; /* default */
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.get(i);
            maxDelay = Math.max(task.getMaxDelay(), maxDelay);
        }
        return maxDelay;
    }

    public long getMinDelay() {
        // Starts at Long.MAX_VALUE, which is also what an empty task list returns.
        long minDelay = Long.MAX_VALUE; /* default */
        for (int i = 0; i < tasks.size(); i++) {
            Task task = (Task) tasks.get(i);
            minDelay = Math.min(task.getMinDelay(), minDelay);
        }
        return minDelay;
    }

    /**
     * Parses a fixed file name to check that it loads; any error exits through the constructor.
     */
    public static void main(String argv[]) {
        String fname = "order.xml";
        System.out.println("Parsing XML File: " + fname + "\n\n");
        new ScriptMaker(fname);
    }

}
