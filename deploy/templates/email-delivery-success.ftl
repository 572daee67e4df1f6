To: ${to}
Subject: Delivered: ${(email.getSubject())!""}

<p>Your e-mail<#if (email.getSubject())?has_content> "${email.getSubject()}"</#if> was delivered to ${recipients?html}.</p>
<#if doc??><p>Document: ${doc.filename}</p></#if>
