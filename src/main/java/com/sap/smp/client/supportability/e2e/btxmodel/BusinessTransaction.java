package com.sap.smp.client.supportability.e2e.btxmodel;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A traced business transaction: its name, GUID and trace flags, and the requests recorded in its
 * steps, written as BTX (XML).
 */
public class BusinessTransaction {

  /** One step: its times and the recorded fields of each of its requests. */
  public static class Step {
    private final long start = System.currentTimeMillis();
    private long end;
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();

    public void end() {
      end = System.currentTimeMillis();
    }

    public synchronized void addRequest(Map<String, String> fields) {
      requests.add(fields);
    }

    public synchronized boolean containsRequest() {
      return !requests.isEmpty();
    }
  }

  private final String name;
  private final Guid guid = new Guid();
  private final int traceFlags;
  private final BusinessTransaction parent;
  private final long start = System.currentTimeMillis();
  private long end;
  private final List<Step> steps = new ArrayList<Step>();

  public BusinessTransaction(String name, int traceFlags, BusinessTransaction parent) {
    this.name = name;
    this.traceFlags = traceFlags;
    this.parent = parent;
  }

  public Guid getGuid() {
    return guid;
  }

  public int getTraceFlags() {
    return traceFlags;
  }

  public synchronized Step addStep() {
    Step step = new Step();
    steps.add(step);
    return step;
  }

  public void end() {
    end = System.currentTimeMillis();
  }

  /**
   * The transaction as BTX: a BusinessTransaction element with a Step element for each step and a
   * Request element, holding an element for each recorded field, for each request.
   */
  public synchronized String toXML() throws IOException {
    StringWriter out = new StringWriter();
    XmlSerializer xml = Xml.newSerializer();
    xml.setOutput(out);
    xml.startDocument("UTF-8", null);
    xml.startTag(null, "BusinessTransaction");
    xml.attribute(null, "name", name);
    xml.attribute(null, "guid", guid.toHexBinary());
    if (parent != null) {
      xml.attribute(null, "parentGuid", parent.getGuid().toHexBinary());
    }
    xml.attribute(null, "traceFlags", String.format("%08X", traceFlags));
    xml.attribute(null, "start", Long.toString(start));
    xml.attribute(null, "end", Long.toString(end));
    for (Step step : steps) {
      xml.startTag(null, "Step");
      xml.attribute(null, "start", Long.toString(step.start));
      xml.attribute(null, "end", Long.toString(step.end));
      synchronized (step) {
        for (Map<String, String> request : step.requests) {
          xml.startTag(null, "Request");
          for (Map.Entry<String, String> field : request.entrySet()) {
            xml.startTag(null, field.getKey()).text(field.getValue()).endTag(null, field.getKey());
          }
          xml.endTag(null, "Request");
        }
      }
      xml.endTag(null, "Step");
    }
    xml.endTag(null, "BusinessTransaction");
    xml.endDocument();
    return out.toString();
  }
}
