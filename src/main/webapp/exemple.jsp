<%@ page contentType="text/html; charset=UTF-8" import="com.wellatec.forms.INEX.StringCrypto" %><%--
	Exemple: fa el que fa una pàgina de formulari del CMS abans que el visitant l'enviï. Posa els
	textos de confirmació i DuplicateData a l'aplicació, l'usuari del formulari a la sessió, i mostra
	el formulari amb els camps ocults xifrats, que s'envia a /Form.
--%><%
	String form = "Exemple";
	application.setAttribute(form + "-ArrTextEmailConfirmacio", new String[][] {
		{ "", "<p>Benvolgut/da %Nom% %Primer Cognom%, hem rebut el vostre formulari el %data de l'enviament%.</p>", "Formulari rebut" } });
	application.setAttribute(form + "-DuplicateData", "No");
	session.setAttribute(form + "-User", "gestor-exemple");
	session.setAttribute(form + "-UserEmail", "gestor@forms.example");
%><!DOCTYPE html>
<html lang="ca"><head><meta charset="UTF-8"><title>Formulari d'exemple</title></head>
<body>
<p><%= request.getParameter("result") == null ? "" : "Resultat: " + org.apache.commons.lang.StringEscapeUtils.escapeHtml(request.getParameter("result")) %></p>
<form method="post" action="Form">
	<input type="hidden" name="strFormName" value="<%= form %>" />
	<input type="hidden" name="Url" value="<%= StringCrypto.encrypt(request.getRequestURL().toString()) %>" />
	<input type="hidden" name="Save" value="<%= StringCrypto.encrypt("Si") %>" />
	<input type="hidden" name="SendEmail" value="<%= StringCrypto.encrypt("Si") %>" />
	<input type="hidden" name="FormUser" value="<%= StringCrypto.encrypt("gestor-exemple") %>" />
	<input type="hidden" name="UserEmail" value="<%= StringCrypto.encrypt("gestor@forms.example") %>" />
	<p style="display:none"><input name="email2" /></p>
	<p><label>Nom <input name="Nom" /></label></p>
	<p><label>Cognoms <input name="Cognoms" /></label></p>
	<p><label>Correu electrònic <input name="Email" /></label></p>
	<p><label>Comentari <textarea name="Comentari"></textarea></label></p>
	<p><button type="submit">Envia</button></p>
</form>
</body>
</html>
