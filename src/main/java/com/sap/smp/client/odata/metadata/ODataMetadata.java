package com.sap.smp.client.odata.metadata;

import com.sap.smp.client.odata.ODataPayload;

import java.util.Set;

/**
 * ODataMetadata
 * <p/>
 * OData Metadata document. The namespaces, entity types, complex types and
 * entity containers it defines can be listed by name and looked up through
 * the methods of this interface.
 */
public interface ODataMetadata extends ODataPayload {

	/**
	 * @return The latest resource path of the meta data representation
	 */
	public String getLatestResourcePath();

	/**
	 * @return Returns the XML string representation of this metadata document
	 */
	public String getXml();

	/**
	 * @return The list of Complex types defined in the metadata
	 */
	public Set<String> getMetaComplexNames();

	/**
	 * @param name
	 *            String name of a metadata component, not necessarily
	 *            namespace-qualified
	 * @return Complex type with the given name, if defined in the metadata
	 *         associated with this object
	 */
	public ODataMetaComplexType getMetaComplex(String name);

	/**
	 * @return Set of entity names
	 */
	public Set<String> getMetaEntityNames();

	/**
	 * @param name
	 *            String qualified entity name
	 * @return Entity type with the given entity name
	 */
	public ODataMetaEntityType getMetaEntity(String name);

	/**
	 * @return Set of qualified entity container names.
	 */
	public Set<String> getMetaEntityContainerNames();

	/**
	 * @param name
	 *            String qualified entity container name
	 * @return ODataEntityContainer with given name
	 */
	public ODataMetaEntityContainer getMetaEntityContainer(String name);

	/**
	 * @return set of namespace names
	 */
	public Set<String> getMetaNamespaces();


	/**
	 * @return String representing the resource path with which this metadata
	 *         was initialized
	 */
	public String getResourcePath();

}
