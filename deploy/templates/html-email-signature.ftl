<p>${name}<#if title?has_content><br>${title}</#if><#if division?has_content><br>${division}</#if>
<#if email?has_content><br><a href="mailto:${email}">${email}</a></#if><#if phone?has_content><br>${phone}</#if><#if mobile?has_content><br>${mobile}</#if></p>
