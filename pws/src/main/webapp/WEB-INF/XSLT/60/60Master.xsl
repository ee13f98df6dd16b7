<?xml version="1.0" encoding="UTF-8"?>
<!-- Master sheet for XFDL forms of this version range (Translator.createHTML); all versions share common.xsl -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:include href="../common.xsl"/>
</xsl:stylesheet>
