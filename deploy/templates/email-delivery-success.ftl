To: ${to}
Subject: Delivered: ${email.subject!""}

<p>Your e-mail<#if email.subject?has_content> "${email.subject}"</#if> was delivered to ${recipients}.</p>
<#if doc??><p>Document: ${doc.filename}</p></#if>
