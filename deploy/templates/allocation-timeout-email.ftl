To: ${email}
Subject: Not read in time: ${dto.doc.filename}

<p><a href="${dto.url}">${dto.doc.filename}</a> was sent to ${dto.allocation.party.name} and was not read before it expired.</p>
