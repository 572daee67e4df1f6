<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${currentUrl}</title></head>
<body>
<nav><% def toc; toc = { node, base -> if (!node.hasChildren()) return; out << '<ul>'; node.children.each { c -> out << '<li>' << (c.article ? "<a href=\"${'/wiki/'.replaceAll('^' + baseUrl, '')}${base}${c.path}\">${c.title}</a>" : c.title); toc(c, base + c.path + '/'); out << '</li>' }; out << '</ul>' }; toc(contents, '') %></nav>
<article><%= article.replaceAll('src="(cid:)?(?!/|[a-zA-Z]+:)', 'src="' + cidPrefixUrl) %></article>
</body>
</html>
