Subject: Reset your password

<p>Hello ${name},</p>
<p>To choose a new password for ${login}, <a href="${token}">follow this link</a>.</p>
