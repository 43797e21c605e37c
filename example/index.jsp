<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="urn:com.cj.xsql" prefix="xsql" %>
<%-- Items with at least ?min in stock; ?via=jndi reads them through the JNDI DataSource of WEB-INF/jetty-env.xml --%>
<% boolean jndi = "jndi".equals(request.getParameter("via")); %>
<xsql:xmlSelect driver='<%= jndi ? null : "org.h2.Driver" %>'
	url='<%= jndi ? null : "jdbc:h2:mem:items;INIT=RUNSCRIPT FROM \'example/WEB-INF/items.sql\'" %>'
	jndiname='<%= jndi ? "java:comp/env/jdbc/items" : null %>' xsl="items.xsl" escape="true">
	<xsql:setQuery>SELECT id, name, stock FROM items WHERE stock >= ? ORDER BY id</xsql:setQuery>
	<xsql:setParameter position="1" type="INT">${empty param.min ? 0 : param.min}</xsql:setParameter>
</xsql:xmlSelect>
