<div class="message">
<% if (signature) { %>${signature}<br><hr><% } %>
<table><% message.headers.each { k, v -> %><tr><th>${k}</th><td>${org.apache.commons.lang.StringEscapeUtils.escapeHtml(v ?: '')}</td></tr><% } %></table>
<% message.attachments.each { a -> %><a href="${a.url}">${a.filename}</a> <% } %>
<div class="body">${(message.body ?: '').replace('src="cid:', cidPrefix)}</div>
</div>
