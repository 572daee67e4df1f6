Subject: Your account has been created

<p>Hello ${name},</p>
<p>An account has been created for you with the login ${login}. <a href="${token}">Choose your password</a> to start.</p>
