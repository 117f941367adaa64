document.title = "hooked";
