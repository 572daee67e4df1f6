To: ${to}
Subject: Not delivered: ${email.subject!""}

<p>Your e-mail<#if email.subject?has_content> "${email.subject}"</#if> could not be delivered to ${recipients}.</p>
<#if error??><p>${error}</p></#if>
<#if doc??><p>Document: ${doc.filename}</p></#if>
