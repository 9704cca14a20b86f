package com.sap.smp.client.odata;

import java.io.Serializable;

/**
 * The content of a request or response: an entity, entity set, property, link, raw value, media,
 * metadata or error.
 */
public interface ODataPayload extends Serializable {

  /**
   * The kinds of payload.
   */
  public enum Type {
    None, Entity, EntitySet, Link, LinkList, Property, Raw, MediaResource, Metadata, Error
  }
}
