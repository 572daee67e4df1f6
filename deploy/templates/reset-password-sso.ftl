Subject: Your password

<p>Hello ${name},</p>
<p>The password of ${login} is kept by your organisation's directory: change it there.</p>
