<div class="message">
<% if (signature) { %>${signature}<br><hr><% } %>
<table><% message.headers.each { k, v -> %><tr><th>${k}</th><td>${org.apache.commons.lang.StringEscapeUtils.escapeHtml(v ?: '')}</td></tr><% } %></table>
<% def ver = message.version ?: (version == 'preview.html' ? 'latest' : version); message.attachments.each { a -> %><a href="/preview/attachment/${docId}/${ver}/${a.filename}">${a.filename}</a> <% } %>
<div class="body">${(message.body ?: '').replace('src="cid:', cidPrefix)}</div>
</div>
