<!DOCTYPE html>
<html>
<head><meta charset="utf-8"></head>
<body>
<% messages.each { m -> if (m.containsKey('body')) { %>${messageTemplate.render(binding.variables + [message: m])}<% } else { %>
<div class="message"><a href="/preview/generate/${docId}/${m.version}">${m.title ?: ''}</a> ${m.date ?: ''}</div><% } } %>
</body>
</html>
