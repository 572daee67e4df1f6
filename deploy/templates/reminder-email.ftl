To: ${to}
Subject: Reminder<#if subject?has_content>: ${subject}</#if>

<p>${message!"This is your reminder."}</p>
<#if url?has_content><p><a href="${url}">Open the document</a></p></#if>
