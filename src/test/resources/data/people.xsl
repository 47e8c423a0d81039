<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:foaf="http://xmlns.com/foaf/0.1/">
  <xsl:template match="/">
    <rdf:RDF><xsl:for-each select="//*[@title]"><foaf:Person foaf:name="{@title}"/></xsl:for-each></rdf:RDF>
  </xsl:template>
</xsl:stylesheet>
