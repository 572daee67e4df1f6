Subject: Please sign ${filename}

<p>Hello ${to},</p>
<p>${sender} asks you to sign ${filename}: <a href="${link}">open it to sign</a>.</p>
