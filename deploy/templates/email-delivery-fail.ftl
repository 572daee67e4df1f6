To: ${to}
Subject: Not delivered: ${(email.getSubject())!""}

<p>Your e-mail<#if (email.getSubject())?has_content> "${email.getSubject()}"</#if> could not be delivered to ${recipients?html}.</p>
<#if error??><p>${error?html}</p></#if>
<#if doc??><p>Document: ${doc.filename}</p></#if>
