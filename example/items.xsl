<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/rows">
		<html><body><table border="1">
			<tr><th>Id</th><th>Name</th><th>Stock</th></tr>
			<xsl:for-each select="row">
				<tr><td><xsl:value-of select="ID"/></td><td><xsl:value-of select="NAME"/></td><td><xsl:value-of select="STOCK"/></td></tr>
			</xsl:for-each>
		</table></body></html>
	</xsl:template>
</xsl:stylesheet>
